/*
 * Declares two no-argument callbacks for an implementer, named for changing a picture from the
 * camera or from the gallery.
 */
package com.quarelio.android.loginmodule.login.ui;

public interface ChangeAvatarInterface {

    void changePictureCamera();

    void changePictureGallery();
}
