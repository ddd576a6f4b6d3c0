/*
 * View helpers for building bordered rectangle button backgrounds, tinting a view's background,
 * hiding or checking the soft keyboard, decoding a downsampled bitmap from a file, and choosing a
 * drawable icon for a file suffix. Each method is static and self-contained and shares no state
 * with the others.
 */
package com.quarelio.android.base.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

import com.quarelio.android.base.R;
import com.quarelio.android.base.common.Logger;

public class UiUtil {

     /*Create and return a rectangle shape
       filled with the given color, with a thin border*/
    public static GradientDrawable getButtonShape(ColorDrawable bgColor, Context context) {

        // Both overloads use the next_stroke color resource for a 1-pixel border; they differ only
        // in where the fill color comes from.
        int borderColor  = context.getResources().getColor(R.color.next_stroke);
        int borderWidth = 1;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(bgColor.getColor());
        shape.setStroke(borderWidth, borderColor);

        return shape;
    }
    public static GradientDrawable getButtonShape(int color, Context context) {

        int borderColor  = context.getResources().getColor(R.color.next_stroke);
        int borderWidth = 1;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setStroke(borderWidth, borderColor);

        return shape;
    }

    // Tint the view's background with the given color
    @SuppressLint("RestrictedApi")
    public static void tintView(View view, int color) {
        // A new drawable is built from the background's constant state and tinted with SRC_IN,
        // which keeps the shape's alpha but replaces its color. The view then gets this new
        // drawable, so the original background object never gets the filter.
        Drawable drawable = view.getBackground().getConstantState().newDrawable();
        drawable.setColorFilter(AppCompatDrawableManager.getPorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        view.setBackground(drawable);
    }

     //Hide keyboard, based on which view has focus
    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so the method does nothing.
        View view = activity.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

     //Check if keyboard is visible, based on whether the input method is accepting text
    public static boolean isKeyboardVisible(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // isAcceptingText reports whether an editor is connected to the input method, which is
        // used here as the sign of a visible keyboard; the same call decides both the log line and
        // the result.
        if (inputManager.isAcceptingText()) {
            Logger.info("Software Keyboard was shown");
        } else {
            Logger.info("Software Keyboard was not shown");
        }
        return inputManager.isAcceptingText();
    }

    public static Bitmap shrinkBitmap(String file, int width, int height){

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns no
        // bitmap.
        Bitmap bmp = BitmapFactory.decodeFile(file, bmpFactoryOptions);

        int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
        // Each ratio rounds up, and the larger one becomes inSampleSize. For a 1000x500 image and
        // an 800x600 target, the height gives 1 and the width gives 2, so it is sampled at 2. The
        // decoder may round non-power-of-two sizes down. When both ratios are 1 or less, the image
        // is decoded at full size.
        int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

        if (heightRatio > 1 || widthRatio > 1)
        {
            if (heightRatio > widthRatio)
            {
                bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
                bmpFactoryOptions.inSampleSize = widthRatio;
            }
        }

        // The flag must be cleared before the second decode, or no pixels would be loaded.
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(file, bmpFactoryOptions);

        return bmp;
    }

	public static int getFileIcon(String suffix) {
        int icon = R.drawable.ic_unknown; // default

        // Matching is substring containment and case-insensitive: "docx" and "oc" both match here,
        // and an empty suffix gets the default.
        if (suffix.isEmpty()) { return icon; }
        suffix = suffix.toLowerCase(Locale.ROOT);
        // A suffix given with its dot, such as ".pdf", is contained in none of these strings and
        // gets the default icon.
        if ("doc;docx".contains(suffix)) { icon = R.drawable.ic_wrd; }
        else if ("xls;xlsx".contains(suffix)) { icon = R.drawable.ic_excel; }
        else if ("txt".contains(suffix)) { icon = R.drawable.ic_file_txt; }
        else if ("pdf".contains(suffix)) { icon = R.drawable.ic_pdf; }
        else if ("png;jpg;jpeg;".contains(suffix)) { icon = R.drawable.ic_file_image; }

        return icon;
    }
}
