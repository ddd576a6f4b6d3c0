/*
 * Loading screen that plays an animated drawable through Fresco above a status text. newInstance
 * stores the fromFile flag in the arguments, which the fragment manager restores on recreation.
 * onCreateView finds the text and drawee views. onViewCreated reads the flag, sets the
 * authenticating text when it is false, and attaches a controller that plays the animation
 * automatically.
 */
package com.quarelio.android.base.common.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarelio.android.base.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class LoaderFragment extends Fragment {


	TextView loadingText;

	SimpleDraweeView mSimpleDraweeView;

	private boolean fromFile;

	public static Fragment newInstance( boolean fromFile ) {

		Fragment OverviewFragment = new LoaderFragment();

		Bundle bundle = new Bundle();
		// The key must match the one read in onViewCreated.
		bundle.putBoolean("extraFromFile", fromFile  );
		OverviewFragment.setArguments( bundle );

		//---
		return OverviewFragment;
		//---
	}

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
		View rootView = inflater.inflate( R.layout.fragment_loader, container, false );

		loadingText = (TextView) rootView.findViewById( R.id.reader_loading );

		mSimpleDraweeView = (SimpleDraweeView) rootView.findViewById( R.id.animated_gif );


		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = this.getArguments();
		// Without arguments, for example when built with the public constructor, fromFile stays
		// false and the authenticating text is shown.
		if (bundle != null) {

			fromFile = bundle.getBoolean("extraFromFile");

		}

		// When fromFile is true, the text keeps whatever the layout sets.
		if (!fromFile)
		loadingText.setText(getString(R.string.app_authenticating));


		// The request only turns the resource id into a resource URI for the controller builder.
		final ImageRequest imageRequest =
				ImageRequestBuilder
						.newBuilderWithResourceId( R.drawable.decrypt )
						.build();

		// setAutoPlayAnimations starts an animated image as soon as it is decoded, so no explicit
		// start call is needed.
		final AbstractDraweeController controller =
				Fresco.newDraweeControllerBuilder()
						.setUri( imageRequest.getSourceUri() )
						.setAutoPlayAnimations( true )
						.build();




		mSimpleDraweeView.setController( controller );
	}

}
