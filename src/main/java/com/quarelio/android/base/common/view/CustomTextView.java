/*
 * Text view that delegates font and style to CustomTextHelper. When built with attributes, the
 * helper is created only outside the layout editor. In a preview the view keeps the platform
 * typeface and the field stays null.
 */
package com.quarelio.android.base.common.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView {

	private CustomTextHelper customTextHelper;

	public CustomTextView(final Context context) {
		super( context );
		// Without attributes the helper is built even in edit mode; initFont itself then skips
		// loading.
		customTextHelper = new CustomTextHelper( this, null );
	}

	public CustomTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		if ( !isInEditMode() ) {
			customTextHelper = new CustomTextHelper( this, attrs );
		}


	}

	public void setFont( final String fontFile ) {
		customTextHelper.setFont( fontFile );
	}


	public void setStyle( boolean isItalic, boolean isBold ) {
		customTextHelper.setStyle( isItalic, isBold);
	}


}
