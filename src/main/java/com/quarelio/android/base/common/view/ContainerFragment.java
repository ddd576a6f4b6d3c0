/*
 * A fragment whose layout hosts child fragments. replaceFragment swaps the child shown in
 * R.id.fragment_container through the child fragment manager, and can record the swap on the back
 * stack. popFragment undoes the latest recorded swap, so a caller can handle Back inside the
 * container before falling back to its own handling. The target container is part of this
 * fragment's layout, so swaps need that view to exist.
 */
package com.quarelio.android.base.common.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarelio.android.base.R;

public class ContainerFragment extends Fragment {

	public static ContainerFragment newInstance() {
		ContainerFragment containerFragment = new ContainerFragment();

		//------------------------------------------//
		return containerFragment;
		//------------------------------------------//
	}

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate( R.layout.fragment_container, container, false );
		//------------------------------------------//
		return rootView;
		//------------------------------------------//
	}

	@Override
	public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
	}

	public void replaceFragment( Fragment fragment, boolean addToBackStack ) {

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		if ( addToBackStack ) {
			// With a null name the entry can only be popped in order, not by name.
			transaction.addToBackStack( null );
		}
		transaction.replace( R.id.fragment_container, fragment );
		transaction.commit();

		// Runs the commit at once, so the new child is attached when this method returns instead
		// of on a later main-thread pass.
		getChildFragmentManager().executePendingTransactions();
	}

	public boolean popFragment() {
		// Returns false when nothing is on the back stack, so the caller can run its own Back
		// handling. popBackStack is asynchronous, so the old child may still be shown when true is
		// returned.
		if ( getChildFragmentManager().getBackStackEntryCount() > 0 ) {
			getChildFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

}
