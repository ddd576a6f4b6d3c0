/*
 * Static loading screen. It inflates a layout, picks a drawable and a background colour for the
 * layout's container, and loads the drawable into an ImageView through Glide with center cropping.
 * onDestroy clears the image view's drawable.
 */
package com.quarelio.android.base.common.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarelio.android.base.R;
import com.bumptech.glide.Glide;

public class LoaderFragmentStatic extends Fragment {


	private ImageView background;

	public static Fragment newInstance(  ) {

		Fragment OverviewFragment = new LoaderFragmentStatic();

		//---
		return OverviewFragment;
		//---
	}

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
		View rootView = inflater.inflate( R.layout.fragment_loader_static, container, false );

		LinearLayout backgroundLayout = (LinearLayout) rootView.findViewById( R.id.loader_background );

		int res_id;
		if ("regular".equalsIgnoreCase( "partner" )) {
			res_id = R.drawable.loader_static;
			backgroundLayout.setBackgroundColor(getResources().getColor(R.color.red_toolbar));
		} else {
			res_id = R.drawable.enter_secure_mode;
			backgroundLayout.setBackgroundColor(getResources().getColor(R.color.blue_toolbar));
		}


		if ( background != null ) {
			BitmapDrawable ico = (BitmapDrawable) background.getDrawable();
			ico.getBitmap().recycle();
		}

			// Kept in a field so onDestroy can clear it.
			background = (ImageView) rootView.findViewById( R.id.imageView );
			// Glide.with(this) ties the load to this fragment's lifecycle. centerCrop scales the
			// image to fill the view and crops what overflows.
			Glide.with( this ).load( res_id ).centerCrop().into( background );



		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the drawable drops the view's reference to the loaded image.
		if ( background != null )
			background.setImageDrawable( null );
	}
}
