/*
 * Implements an input method that types from a letter layout and two symbol layouts, plus extra
 * keys that create secure-chat invite links and insert them into the focused field.
 * onCreateInputView builds the layouts and registers the service as listener, so each key tap
 * arrives in onKey, which edits the current input connection or switches layouts. The invite keys
 * need at least one registered account; the group variant first collects a name in an overlay
 * dialog. Both invite paths make their network calls on a background thread, wipe the field with
 * clearEditText, then commit either the returned http link or an error message through onText.
 */
package quarelio.com.securechatkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.SecureChatController;
import com.quarelio.android.base.xmpp.smack.controllers.group.GroupChatInviteController;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.ui.fragment.ChatFragment;

import java.io.IOException;
import java.util.Collection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class SimpleIME extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {
    private static final String TAG = "SecureKeyboard";
    private KeyboardView kv;
    private Keyboard keyboard;
    private Keyboard symbolsKeyboard;
    private Keyboard symbolsShiftedKeyboard;
    /**
     * Caps state for the letter layout; handleShift flips it, and onKey's default branch uses it
     * to uppercase letters before committing them.
     */
    private boolean mCapsLock;
    /**
     * Time in milliseconds of the last shift counted by checkToggleCapsLock; set to zero after a
     * toggle so the next call starts a new pair.
     */
    private long mLastShiftTime;
    private Keyboard keyboardPop;
    private KeyboardView kvPop;
    private String[] array={"Chat invite", "Group invite"};
    private Button save;
    private Button cancel;
    private EditText name;
    /**
     * Group name read from the dialog on save; kept in a field so the delayed runnable can pass it
     * to sendGroupInviteUrl.
     */
    String groupLink="";
    /**
     * Dialog currently shown by showInviteDialog; the save and cancel listeners dismiss it through
     * this field, which is assigned before show is called.
     */
    AlertDialog alert = null;
    /**
     * One shared default request reused by getCursorPosition for every extraction.
     */
    private static final ExtractedTextRequest EXTRACTED_TEXT_REQUEST = new ExtractedTextRequest();

    @Override
    public View onCreateInputView() {
        // Views and layouts are rebuilt on each call, so the identity comparisons in onKey and
        // handleShift match the keyboards attached to the latest view.
        kv = (KeyboardView)getLayoutInflater().inflate(R.layout.keyboard, null);
        keyboard = new Keyboard(this, R.xml.qwerty);
        symbolsKeyboard = new Keyboard(this, R.xml.symbols);
        symbolsShiftedKeyboard = new Keyboard(this, R.xml.symbols_shift);
        kv.setKeyboard(keyboard);
        kv.setPreviewEnabled(false);
        kv.setOnKeyboardActionListener(this);
        keyboardPop = new Keyboard(this, R.xml.popup_secure);
        return kv;
    }

    /**
     * Maps the key code to a system click sound: 32 and 10 are the character codes for space and
     * newline, and done shares the return sound.
     */
    private void playClick(int keyCode) {
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        switch(keyCode) {
            case 32:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                break;
            case Keyboard.KEYCODE_DONE:
            case 10:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                break;
            case Keyboard.KEYCODE_DELETE:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                break;
            default: am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {


        // The connection fetched here is used by the delete, done and character branches.
        InputConnection ic = getCurrentInputConnection();
        playClick(primaryCode);
        Log.d(TAG, "Key pressed");
        switch(primaryCode){
            case Keyboard.KEYCODE_DELETE :
                // Removes one character before the cursor and none after it.
                ic.deleteSurroundingText(1, 0);
                break;
            case Keyboard.KEYCODE_SHIFT:
                handleShift();
                break;
            case Keyboard.KEYCODE_DONE:{
                // Done is sent as a full Enter stroke, down then up, so the target app sees a key
                // press rather than inserted text.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                ic.sendKeyEvent(keyEvent);
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break ;}
            case Keyboard.KEYCODE_MODE_CHANGE:
                // Toggle between the QWERTY keyboard and the symbols keyboard.
                Keyboard current = kv.getKeyboard();

                // Either symbol page returns to letters; from letters the plain symbol page is
                // shown with its shift indicator reset.
                if (current == symbolsKeyboard || current == symbolsShiftedKeyboard) {
                    current = keyboard;
                    setKeyboard(current);
                } else {
                    current = symbolsKeyboard;
                    setKeyboard(current);
                    symbolsKeyboard.setShifted(false);
                }
                break;
            // Code 2000 requests a one-to-one invite link. It is refused while the chat screen
            // reports it is showing or when no account exists; otherwise sendInviteUrl runs on a
            // new thread because it performs network calls.
            case 2000:
                if (ChatFragment.isShowing) {
                    Toast.makeText(this, getString(R.string.app_name) + " is already in Secure Mode.", Toast.LENGTH_SHORT).show();
                } else {
                    if (isAppLoaded()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendInviteUrl();
                            }
                        }).start();
                    } else {
                        Toast.makeText(this, "Please make sure " + getString(R.string.app_name) + " is running.", Toast.LENGTH_SHORT).show();
                    }
                }
            break;

            // Code 2001 applies the same two checks, then opens the group-name dialog on the
            // current thread, since dialogs must be shown from the UI thread.
            case 2001:
                if (ChatFragment.isShowing) {
                    Toast.makeText(this, getString(R.string.app_name) + " is already in Secure Mode.", Toast.LENGTH_SHORT).show();
                } else {
                    if (isAppLoaded()) {
                        showInviteDialog();
                    } else {
                        Toast.makeText(this, "Please make sure " + getString(R.string.app_name) + " is running.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Codes 2002 and 2003 are consumed without effect so they are not committed as
            // characters by the default branch.
            case 2002:
                break;

            case 2003:
                break;


            default:
                // Any other code is treated as a character code; letters are uppercased only while
                // caps lock is on, so a code of 97 commits 'A' with the lock on and 'a' without
                // it.
                char code = (char)primaryCode;
                if(Character.isLetter(code) && mCapsLock){
                    code = Character.toUpperCase(code);
                }
                ic.commitText(String.valueOf(code),1);
        }
    }

    /**
     * Treats the app as running when the account manager holds at least one account; a null
     * collection counts as not loaded.
     */
    private boolean isAppLoaded() {
        Collection<AccountJid> accounts = AccountManager.getInstance().getAllAccounts();
        return accounts != null && accounts.size() > 0;
    }

    private void setKeyboard(Keyboard current) {
        kv.setKeyboard(current);
    }


    /**
     * On letters, shift flips caps lock and redraws; on symbols it swaps between the plain and
     * shifted symbol pages, marking each page's shift state to match. Without a view nothing
     * happens.
     */
    private void handleShift() {
        if (kv == null) {
            return;
        }

        Keyboard currentKeyboard = kv.getKeyboard();
        if (keyboard == currentKeyboard) {
            // Alphabet keyboard
            mCapsLock=!mCapsLock;
            keyboard.setShifted(mCapsLock);
            setKeyboard(keyboard);
        } else if (currentKeyboard == symbolsKeyboard) {
            symbolsKeyboard.setShifted(true);
            setKeyboard(symbolsShiftedKeyboard);
            symbolsShiftedKeyboard.setShifted(true);
        } else if (currentKeyboard == symbolsShiftedKeyboard) {
            symbolsShiftedKeyboard.setShifted(false);
            setKeyboard(symbolsKeyboard);
            symbolsKeyboard.setShifted(false);
        }
    }
    /**
     * Two calls within 800 ms toggle caps lock: calls at 1000 and 1500 toggle and reset the
     * timestamp to zero, so a following call at 2600 only records its time.
     */
    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }
    /**
     * Returns the absolute cursor offset, the extracted text's start offset within the field plus
     * the selection start inside it, e.g. 100 + 5 gives 105; 0 when no connection or text is
     * available.
     */
    private static int getCursorPosition(@Nullable InputConnection connection) {
        if (connection == null) {
            return 0;
        }
        ExtractedText text = connection.getExtractedText(EXTRACTED_TEXT_REQUEST, 0);
        if (text == null) {
            return 0;
        }
        return text.startOffset + text.selectionStart;
    }

    /**
     * Overload with a key parameter that the invite methods use to insert a string; the batch
     * groups the commit into one edit and the cursor lands after the inserted text. Does nothing
     * without a connection.
     */
    public void onText(Keyboard.Key key, CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.beginBatchEdit();
        ic.commitText(text, 1);
        ic.endBatchEdit();
    }

    /**
     * Previews are disabled again on each press and release so no key popup appears.
     */
    @Override
    public void onPress(int i) {
        kv.setPreviewEnabled(false);
    }

    @Override
    public void onRelease(int primaryCode) {
        kv.setPreviewEnabled(false);
    }

    /**
     * The listener's own text callback does nothing; inserts go through the two-argument overload
     * instead.
     */
    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
    /**
     * Builds the group-name dialog only when overlay drawing is permitted, since its window is
     * given the system alert type, which needs that permission.
     */
    private void showInviteDialog(){
        if (checkDrawOverlayPermission()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.group_add, null);
            name = (EditText) dialogView.findViewById(R.id.input_name);
            cancel = (Button) dialogView.findViewById(R.id.cancel);
            save = (Button) dialogView.findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is disabled before the dialog is dismissed; an empty name shows a
                    // toast instead of sending.
                    groupLink = name.getText().toString();
                    name.setFocusable(false);
                    name.setEnabled(false);
                    name.setSelected(false);
                    alert.dismiss();
                    if(groupLink.length()>0) {
                        // After a 100 ms delay on the UI thread, the invite is created on a worker
                        // thread because it makes network calls.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendGroupInviteUrl(groupLink);
                                    }
                                }).start();
                            }
                        }, 100);
                    } else {
                        Toast.makeText(getApplicationContext(), "Group name cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            builder.setView(dialogView);
            alert = builder.create();

            // The system alert window type lets the dialog appear over other apps from this
            // service, which has no activity window of its own.
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alert.show();

        } else {
            checkDrawOverlayPermission();
        }
    }

    public void sendGroupInviteUrl(String groupChatName) {
        AccountJid accountJid = (AccountJid) AccountManager.getInstance().getAllAccounts().toArray()[0];

        clearEditText();

        // below string variable contains the url generated by the invite controller
        String url="";

        XMPPTCPConnection connection = AccountManager.getInstance().getAccount(accountJid).getConnection();
        String senderJId = accountJid.getFullJid().getLocalpartOrNull().toString();
        Context cntxt = getApplicationContext();
        XMPPConnectionPropertiesFile connectionProperties = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(cntxt);

        GroupChatInviteController inviteController = new GroupChatInviteController();
        String groupChatJid = groupChatName.replace(" ", "") + "_" + senderJId + "@groupchat." + connectionProperties.getHost();
        try {
            url = inviteController.groupChatInvite(connection, senderJId, groupChatName, groupChatJid, cntxt);
        } catch (IOException | XMPPException | SmackException e) {
            e.printStackTrace();

        }
        // Only a result starting with http counts as a link; an exception leaves url empty, so it,
        // like null, inserts the error message.
        if(url!=null && url.startsWith("http")) {
            this.onText(null, url);
        } else{
            this.onText(null, "Error creating secure link, please try loaging into Secure Chat again");
        }

    }
    /**
     * Same flow for a one-to-one link: first account, clear the field, then request a link with
     * the account's local part and the stored password hash.
     */
    public void sendInviteUrl() {
        String url = "";

        AccountJid accountJid = AccountManager.getInstance().getAllAccounts().toArray(new AccountJid[0])[0];

        clearEditText();

        XMPPTCPConnection xmppTcpConnection = AccountManager.getInstance().getAccount(accountJid).getConnection();
        String qiid = accountJid.getFullJid().getLocalpartOrNull().toString();
        Context cntxt = getApplicationContext();
        String userPassHash = User.getInstance().getPassHash();


        // The link is requested only for a non-empty local part; caught exceptions leave url empty
        // so the check below inserts the error text.
        if (qiid != null && qiid.length() > 0) {
            try {
                Logger.error("Qiid = " + qiid);
                url = SecureChatController.chatInvite(xmppTcpConnection, qiid,
                        userPassHash, cntxt);
            } catch (IOException | XMPPException | SmackException e) {
                e.printStackTrace();
            }
        } else {
            this.onText(null, "Error creating secure link, please try loaging into Secure Chat again");
        }

        if (url != null && url.startsWith("http")) {
            this.onText(null, url);
        } else {
            this.onText(null, "Error creating secure link, please try loaging into Secure Chat again");
        }
    }
    /**
     * Removes all text in the field inside one batch edit: it measures the full extracted text,
     * reads up to that many characters on each side of the cursor and deletes exactly those, then
     * clears any composing text. For 'hello' with the cursor after 'he', 2 characters before and 3
     * after are deleted.
     */
    private void clearEditText(){
        InputConnection inputConnection = getCurrentInputConnection();
        inputConnection.beginBatchEdit();

        ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
        CharSequence fullText = extractedText.text;

        CharSequence beforeCursor = inputConnection.getTextBeforeCursor(fullText.length(), 0);
        CharSequence afterCursor = inputConnection.getTextAfterCursor(fullText.length(), 0);

        inputConnection.deleteSurroundingText(beforeCursor.length(), afterCursor.length());

        inputConnection.setComposingText("", 1);
        int afterLength = afterCursor.length();
        // When text after the cursor was removed, the selection is collapsed at the cursor offset
        // reported afterwards.
        if (afterLength > 0) {
            // We deleted some text after the cursor. Now we are going to reposition the cursor within the word.
            int newCursorPosition = getCursorPosition(inputConnection);

            Logger.error("SecureKeyboard Repositioning the cursor inside the word to position " + newCursorPosition);

            inputConnection.setSelection(newCursorPosition, newCursorPosition);
        }

        inputConnection.endBatchEdit();
    }

    /**
     * Returns whether overlays are allowed and records the answer in the shared Constants flag.
     * From API 23 without the permission, the settings screen for this package opens in a new task
     * and false is returned; below API 23 the flag is returned unchanged.
     */
    public boolean checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                /** if not construct intent to request permission */
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + this.getPackageName()));
                /** open the permission settings screen */
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplicationContext().startActivity(intent);
                Constants.OVERLAY_ENABLED = false;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Constants.OVERLAY_ENABLED = true;
                }
            }
        }

        return Constants.OVERLAY_ENABLED;
    }


}
