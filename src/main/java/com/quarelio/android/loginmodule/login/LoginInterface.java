/*
 * Callbacks a host activity provides to the login fragments, which cast getActivity() to this type
 * to call register and redirectToReader.
 */
package com.quarelio.android.loginmodule.login;

public interface LoginInterface {
    void login(final String email, String password, String authCode);
    boolean isEmailValid(String email);
    void resetPassword(String email);
    void resendPassword(String email);
    void redirectToReader();

    void register(String mEmailEditText, String authCodeEditText);
}
