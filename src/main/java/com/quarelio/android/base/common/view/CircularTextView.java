/*
 * Paints a filled circle with a ring border behind the view's normal text. draw sizes the circle
 * from the larger of the current width and height. It paints the border colour as a full disc,
 * then the solid colour as a smaller disc inset by the stroke width, and then lets the superclass
 * draw the text on top. The three setters only store values, which are read at the next draw.
 */
package com.quarelio.android.base.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularTextView extends AppCompatTextView {
	/**
	 * Colour ints start at 0, which is fully transparent, until setSolidColor or setStrokeColor is
	 * called.
	 */
	int solidColor;

	int strokeColor;

	/**
	 * Held in pixels, already scaled from dp by setStrokeWidth.
	 */
	private float strokeWidth;

	public CircularTextView( Context context ) {
		super( context );
	}


	public CircularTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public CircularTextView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	@Override
	public void draw( Canvas canvas ) {

		Paint circle = new Paint();
		circle.setColor( solidColor );
		circle.setFlags( Paint.ANTI_ALIAS_FLAG );

		Paint border = new Paint();
		border.setColor( strokeColor );
		border.setFlags( Paint.ANTI_ALIAS_FLAG );

		int h = this.getHeight();
		int w = this.getWidth();

		// Example: a 40x60 view gives diameter 60 and radius 30, so both circles are centred at
		// (30,30).
		int diameter = (h > w) ? h : w;
		int radius = diameter / 2;

		this.setHeight( diameter );
		this.setWidth( diameter );

		// outer circle forms the border, inner circle is the fill
		canvas.drawCircle( radius, radius, radius, border );
		canvas.drawCircle( radius, radius, radius - strokeWidth, circle );


		// Called last so the text is drawn over both circles.
		super.draw( canvas );
	}

	public void setStrokeWidth( int dp ) {
		// Example: 2 dp at density 1.5 gives a 3-pixel ring.
		float scale = getContext().getResources().getDisplayMetrics().density;
		strokeWidth = dp * scale;
	}

	public void setStrokeColor( String color ) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		strokeColor = Color.parseColor( color );
	}

	public void setSolidColor( String color ) {
		solidColor = Color.parseColor( color );
	}
}
