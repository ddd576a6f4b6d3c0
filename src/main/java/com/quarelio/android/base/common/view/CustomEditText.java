/*
 * Edit text that hands font and style handling to a CustomTextHelper. The helper is created in
 * each constructor, so its typeface is applied as soon as the view exists; the two setters only
 * forward to it.
 */
package com.quarelio.android.base.common.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomEditText extends AppCompatEditText {

	private CustomTextHelper customTextHelper;

	public CustomEditText( Context context ) {
		super( context );
		// With no attributes the helper keeps its default font name.
		customTextHelper = new CustomTextHelper( this, null );
	}

	public CustomEditText( Context context, AttributeSet attrs ) {
		super( context, attrs );
		customTextHelper = new CustomTextHelper( this, attrs );
	}

	public void setFont( String fontFile ) {
		customTextHelper.setFont( fontFile );
	}

	public void setStyle( boolean italic, boolean bold ) {
		customTextHelper.setStyle( italic, bold );
	}


}
