/*
 * Keeps a scrolling view's bottom padding in step with an AppBarLayout, so that content at its
 * bottom stays reachable while the bar is partly scrolled away.
 */
package com.quarelio.android.loginmodule.login.ui.fragment;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {
    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior() {
        super();
    }

    @SuppressWarnings("unused")
    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          View child, View dependency) {
        // The first dependency seen is cached and used for every later padding change.
        if (appBarLayout == null) appBarLayout = (AppBarLayout) dependency;

        boolean ret = super.onDependentViewChanged(parent,child,dependency);

        int bottomPadding = calculateBottomPadding(appBarLayout);
        boolean paddingDirty = bottomPadding != child.getPaddingBottom();
        if (paddingDirty) {
            child.setPadding(
                    child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    bottomPadding);
            child.requestLayout();
        }

        // Reports a change when either the base behavior or the padding changed, so the layout
        // runs again.
        return ret || paddingDirty;
    }

    private int calculateBottomPadding(AppBarLayout appBarLayout) {
        // The bar's top runs from 0 down to minus its scroll range: with a range of 200, an
        // expanded bar gives padding 200 and a fully collapsed one gives 0.
        return appBarLayout.getTotalScrollRange()
                + appBarLayout.getTop();
    }
}
