/*
 * Applies asset-based typefaces and bold or italic styles to any TextView. The constructor reads
 * font-name and style strings from the CustomTextView styleable, and initFont resolves the name to
 * a font file. Any requested style is applied after that, because setFont replaces the typeface
 * and would drop a style set earlier. selectedFontFile is shared state: setFont writes it and
 * setStyle reloads from it, so a style change keeps the last chosen font.
 */
package com.quarelio.android.base.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quarelio.android.base.R;

public class CustomTextHelper {


	/**
	 * Logical font name, from XML or the default; initFont maps it to a file.
	 */
	private String selectedFont = FONT_DEFAULT;
	private String selectedFontFile = FONT_FILE_DEFAULT;

	private TextView textView;

	public CustomTextHelper( TextView textView, AttributeSet attrs ) {
		this.textView = textView;
		boolean styleItalic = false;
		boolean styleBold = false;


		if ( attrs != null ) {
			Context context = textView.getContext();

			// Looping over getIndexCount and getIndex visits only the attributes actually set, so
			// unset ones keep their defaults.
			TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.CustomTextView );

			int attributeCount = a.getIndexCount();

			for ( int i = 0; i < attributeCount; i++ ) {
				int attr = a.getIndex( i );
				if ( attr == R.styleable.CustomTextView_fontName ) {
					selectedFont = a.getString( attr );
				} else if (attr == R.styleable.CustomTextView_textId) {

					// The textId and style attributes are read the same way, by substring test, so
					// a value containing both "bold" and "italic" sets both flags. The flags are
					// remembered so they can be reapplied after initFont.
					if (a.getString( attr )!=null) {
						boolean isItalic = a.getString( attr ).contains("italic");
						boolean isBold = a.getString( attr ).contains("bold");

						setStyle( isItalic, isBold);
						styleItalic = isItalic;
						styleBold = isBold;
					}

				} else if (attr == R.styleable.CustomTextView_style) {

					if (a.getString( attr )!=null) {

						boolean isItalic = a.getString( attr ).contains("italic");
						boolean isBold = a.getString( attr ).contains("bold");

						setStyle( isItalic, isBold);
						styleItalic = isItalic;
						styleBold = isBold;
					}
				}

			}

			// recycle returns the TypedArray to the pool; it must not be read after this.
			a.recycle();
		}


		initFont();

		// Reapplied here because the font change in initFont resets the typeface to a plain style.
		if ( styleItalic || styleBold ) {
			setStyle( styleItalic, styleBold );
		}
	}

	public void setFont( String fontFile ) {

		selectedFontFile = fontFile;

		// Null selects the platform default instead of an asset; createFromAsset throws when the
		// file is not in the assets.
		if (selectedFontFile == null) {
			textView.setTypeface( Typeface.DEFAULT );
		} else {
			textView.setTypeface( Typeface.createFromAsset( textView.getContext().getAssets(), fontFile ) );
		}
	}

	/**
	 * Not final, so assigning it changes the default font name for helpers created afterwards.
	 */
	public static String FONT_DEFAULT = CustomTextHelper.FONT_REG;


	public static final String FONT_BOLD = "bebasNeueBold";
	public static final String FONT_BOLD_FILE = "BebasNeue-Bold.otf";

	public static final String FONT_BOOK = "bebasNeueBook";
	public static final String FONT_BOOK_FILE = "BebasNeue-Book.otf";

	public static final String FONT_LIGHT = "bebasNeueLight";
	public static final String FONT_LIGHT_FILE = "BebasNeue-Light.otf";

	public static final String FONT_REG = "bebasNeueReg";
	public static final String FONT_REG_FILE = "BebasNeue-Regular.otf";

	public static final String FONT_THIN = "bebasNeueThin";
	public static final String FONT_THIN_FILE = "BebasNeue-Thin.otf";

	public static String FONT_FILE_DEFAULT = FONT_REG_FILE;


	public void initFont() {
		if ( !textView.isInEditMode() ) {
			// Only the bold, book, light and thin names map to a file; any other name resolves to
			// null, which setFont turns into Typeface.DEFAULT. In the layout editor preview
			// nothing is applied.
			setFont( selectedFont.equals( FONT_BOLD ) ? FONT_BOLD_FILE :
					selectedFont.equals( FONT_BOOK ) ? FONT_BOOK_FILE :
							selectedFont.equals( FONT_LIGHT ) ? FONT_LIGHT_FILE :
									selectedFont.equals( FONT_THIN ) ? FONT_THIN_FILE :
											null );
		}
	}

	/**
	 * With neither flag the current font file is reapplied plain. Otherwise it is loaded again,
	 * or Typeface.DEFAULT is used when there is no file, with the chosen style.
	 */
	public void setStyle( boolean isItalic, boolean isBold ) {

		if ( !isItalic && !isBold ) {
			setFont( selectedFontFile );
		} else {
			// Example: isItalic true and isBold false gives Typeface.ITALIC. The NORMAL start
			// value never survives, since this branch runs only when at least one flag is set.
			int typeFace = Typeface.NORMAL;

			if (isItalic && isBold) {
				typeFace = Typeface.BOLD_ITALIC;
			} else if (isItalic) {
				typeFace = Typeface.ITALIC;
			} else if (isBold) {
				typeFace = Typeface.BOLD;
			}

			// The two-argument setTypeface lets the platform synthesize bold or italic when the
			// font file has no such variant.
			textView.setTypeface( selectedFontFile == null ? Typeface.DEFAULT :
					Typeface.createFromAsset( textView.getContext().getAssets(), selectedFontFile ), typeFace );
		}
	}

}
