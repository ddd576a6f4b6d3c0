/*
 * Edit text that tells a KeyboardListener when it gains focus by directional or sequential
 * navigation, and when Back is released while an input method is attached. The listener is
 * optional; with none set, both hooks behave like a plain edit text.
 */
package com.quarelio.android.base.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextBackEvent extends AppCompatEditText {

	/**
	 * Null until setOnKeyboardListener is called; both callbacks check for it.
	 */
	KeyboardListener listener;

	public EditTextBackEvent( Context context ) {
		super( context );
	}

	public EditTextBackEvent( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public EditTextBackEvent( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
	}

	@Override
	protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect ) {

		super.onFocusChanged( focused, direction, previouslyFocusedRect );
		if ( listener != null ) {
			// Any direction value outside these six is ignored.
			switch ( direction ) {
				case FOCUS_UP:
				case FOCUS_DOWN:
				case FOCUS_BACKWARD:
				case FOCUS_FORWARD:
				case FOCUS_LEFT:
				case FOCUS_RIGHT:
					listener.onStateChanged( this, true );
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event ) {
		// back key released while the keyboard is shown
		if ( event.getKeyCode() == 4 && event.getAction() == 1 && listener != null ) {
			// Reported before clearFocus, so the listener sees the field while it still has focus.
			// The event is still passed to the superclass, so Back is not consumed here.
			listener.onStateChanged( this, false );
			clearFocus();
		}
		return super.onKeyPreIme( keyCode, event );
	}


	public void setOnKeyboardListener( KeyboardListener listener ) {
		this.listener = listener;
	}

	public interface KeyboardListener {
		/**
		 * isFocused is true after navigation focus and false after Back.
		 */
		void onStateChanged( EditTextBackEvent editText, boolean isFocused );
	}


}
