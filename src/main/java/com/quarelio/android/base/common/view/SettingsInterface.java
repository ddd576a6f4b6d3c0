/*
 * Callbacks a settings screen uses to ask its host for logout, the FAQ and help pages, and
 * password screens or change requests.
 */
package com.quarelio.android.base.common.view;

public interface SettingsInterface {


	void logout( String accountName );

	void showFaq();

	void showHelpPage();

	void showPasswordPage( String username );

	void changePassordRequest( String accountName, String passwordMd5 );
}
