package com.quarelio.android.base.common;

/**
 * Implemented by screens that lock their inputs and show a progress bar while a request runs.
 */
public interface ShowHideLoader {
    void showLoader();

    void hideLoader();
}
