/*
 * Callback interface that receives the account string when an account is deactivated.
 */
package com.dorrotro.quarelio;

import com.dorrotro.android.data.BaseUIListener;

public interface OnAccountDeactivatedListener extends BaseUIListener {
    void onAccountDeactivated(String account);
}
