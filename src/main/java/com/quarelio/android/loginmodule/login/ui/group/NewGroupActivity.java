/*
 * Builds a new XMPP group chat from a typed name, a set of contacts picked from the first
 * account's roster, and an optional picture. Each roster contact becomes one NewGroup row in a
 * list shared by a vertical checkbox list and a horizontal strip of picked contacts. Both adapters
 * report clicks through clickCheckBox and clickCheckBoxHoriz, which update that list, the
 * selected-count label and whether the create button is enabled. The create button runs
 * createGroup on a worker thread, which derives a room JID, asks GroupController to create the
 * group, then invites the picked contacts, joins or creates the room locally and opens the chat.
 * mIsLoading is shared between the UI thread and that worker, and clickCheckBox ignores selection
 * changes while it is set.
 */
package com.quarelio.android.loginmodule.login.ui.group;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarelio.android.base.application.BaseActivity;
import com.quarelio.android.base.common.Logger;
import com.quarelio.android.base.common.utils.FileUtil;
import com.quarelio.android.base.common.utils.UiUtil;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.smack.controllers.ChatManagerController;
import com.quarelio.android.base.xmpp.smack.controllers.group.GroupController;
import com.quarelio.android.base.xmpp.smack.model.Connection;
import com.quarelio.android.base.xmpp.smack.properties.XMPPConnectionPropertiesFile;
import com.quarelio.android.loginmodule.R;
import com.quarelio.android.loginmodule.login.ui.HomeActivity;
import com.quarelio.android.loginmodule.login.ui.adapter.NewGroupAdpter;
import com.quarelio.android.loginmodule.login.ui.adapter.NewGroupAdpterHorizontal;
import com.soundcloud.android.crop.Crop;
import com.vdurmont.emoji.EmojiParser;
import com.dorrotro.android.data.account.AccountManager;
import com.dorrotro.android.data.entity.AccountJid;
import com.dorrotro.android.data.entity.UserJid;
import com.dorrotro.android.data.extension.muc.MUCManager;
import com.dorrotro.android.data.extension.vcard.VCardManager;
import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.android.data.roster.RosterContact;
import com.dorrotro.android.data.roster.RosterManager;
import com.dorrotro.android.ui.helper.PermissionsRequester;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Implements both adapter listener interfaces, so each adapter can ask whether a create is running
 * and report row clicks back here.
 */
public class NewGroupActivity extends BaseActivity implements NewGroupAdpter.ShouldCheckListener,
        NewGroupAdpterHorizontal.ShouldRemoveListener {

    private View view;
    /**
     * Label showing how many contacts are currently checked.
     */
    private TextView isActiveee;
    private boolean mIsLoading = false;
    private Context context;
    private EditText groupname;
    /**
     * One entry per roster contact, in roster order, and the same list object is given to both
     * adapters. Both click callbacks use the position they receive as an index into this full
     * list.
     */
    private List<NewGroup> newgroup;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewHoriz;
    private NewGroupAdpter mAdapter;
    private NewGroupAdpterHorizontal mAdapterHoriz;
    private BottomSheetBehavior mBottomSheetBehavior;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private LinearLayout list_contacts;
    private static final Uri PROVIDER = Uri.parse("content://com.quarelio.android.securemessenger.myfileprovider");
    /**
     * Passed to FileProvider.getUriForFile. It must match a provider declared for the app, or
     * getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.quarelio.android.securemessenger.myfileprovider";
    /**
     * Removed from the room name before it becomes the local part of the room JID, because '@' and
     * '/' separate JID parts and a space is not allowed there. For example "Team A/B" becomes
     * "TeamAB".
     */
    private static final String[] forbiddenCharacters = {"\"", "&", "'", "/", ":", "<", ">", "@", " ", ",", "\\" };
    private CircleImageView group_avatar;
    private static final int REQUEST_PERMISSION_CAMERA = 5;
    private static final int REQUEST_PERMISSION_GALLERY = 4;
    /**
     * Request code of the camera capture, told apart from Crop.REQUEST_PICK in onActivityResult.
     */
    public static final int REQUEST_TAKE_PHOTO = 3;
    /**
     * Content URI the camera writes into. onActivityResult falls back to it when the result intent
     * carries no data URI.
     */
    private Uri mCurrentPhotoUri;
    /**
     * Absolute path of the same capture file, set by createImageFile and cleared when the result
     * is cancelled or used.
     */
    String mCurrentPhotoPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newgrouptool);
        context = this;

        ((ImageView) findViewById(R.id.back_btnn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before closing, so it does not stay open over the next
                // screen.
                UiUtil.hideKeyboard(NewGroupActivity.this);
                finish();
            }
        });

        isActiveee = findViewById(R.id.isActiveee);
        fab = findViewById(R.id.fab);
        groupname = findViewById(R.id.group_name_edittext);
        progressBar = findViewById(R.id.create_group_progress);
        list_contacts = findViewById(R.id.list_contacts);
        group_avatar = findViewById(R.id.group_avatar);
        // The first account from getAllAccounts is used throughout. With no accounts, the [0]
        // lookup throws ArrayIndexOutOfBoundsException.
        AccountJid account = AccountManager.getInstance().getAllAccounts().toArray(new AccountJid[]{})[0];

        newgroup = new ArrayList<>();

        // Every row gets the same placeholder picture.
        int img = R.drawable.ic_blank_profile;


        // Each row starts unchecked and is labelled with the contact's vCard name. The
        // RosterContact is kept so createGroup and inviteTargets can read its JID later.
        for (RosterContact contacts : RosterManager.getInstance().getAccountRosterContacts(account)) {
            String contact_string = VCardManager.getInstance().getName(contacts.getUser().getJid());
            NewGroup item = new NewGroup(contact_string, false, img, contacts);
            newgroup.add(item);
        }


        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        mAdapter = new NewGroupAdpter(this, newgroup);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerViewHoriz = (RecyclerView) findViewById(R.id.card_recycler_view_horizontal);
        LinearLayoutManager llm_horizontal = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewHoriz.setLayoutManager(llm_horizontal);
        // Receives the same list as the vertical adapter, so a check made in one shows in the
        // other after a refresh.
        mAdapterHoriz = new NewGroupAdpterHorizontal(this, newgroup);
        recyclerViewHoriz.setAdapter(mAdapterHoriz);
        recyclerViewHoriz.setItemAnimator(new DefaultItemAnimator());
        // The strip stays hidden until at least one contact is checked.
        recyclerViewHoriz.setVisibility(View.GONE);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mIsLoading is set here on the UI thread and cleared by hideLoader. It stops a
                // second create while one is running.
                if (mIsLoading) return;
                mIsLoading = true;
                // The name is read here on the UI thread, before the worker starts, so the worker
                // never touches the EditText.
                final String groupname1 = groupname.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // showLoader only posts its UI changes, so they may run after createGroup
                        // has started. The flag set in the click already blocks new selections.
                        showLoader();
                        createGroup(groupname1);
                    }
                }).start();

            }
        });

        groupname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only with a non-empty name and at least one checked
                // contact. clickCheckBox and onResume apply the same rule.
                String name_group = groupname.getText().toString();

                if ((getCheckedCount(newgroup) > 0) && (name_group.length() > 0)) {
                    fab.setEnabled(true);
                } else {
                    fab.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // ColorStateList uses the first state set that matches, so a pressed button takes the
        // pressed color even though it is also enabled.
        ColorStateList myColorList = new ColorStateList(states, colors);
        fab.setBackgroundTintList(myColorList);


        findViewById(R.id.img_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mBottomSheetBehavior is assigned further down in onCreate, but always before the
                // user can tap here.
                changePictureGallery();
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        findViewById(R.id.img_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changePictureCamera();
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });


        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.newavatar_layout_group));

        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Resetting the peek height to 0 on collapse hides the collapsed sheet entirely
                // instead of leaving a strip visible.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    mBottomSheetBehavior.setPeekHeight(0);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        // The sheet starts fully hidden.
        mBottomSheetBehavior.setPeekHeight(0);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // A tap on the group's picture opens the sheet.
        group_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * Lets the vertical adapter see whether a create is running. It is true from the create click
     * until hideLoader's posted runnable runs.
     */
    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public void clickCheckBox(int position, boolean check) {

        // While a create is running the check change is not stored, so the picked set stays what
        // createGroup is reading.
        if (!mIsLoading) {
            newgroup.get(position).setCheck(check);
            mAdapterHoriz.updateData(newgroup);
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. For example, 1 uses the singular text and 3 the plural text with "3".
            isActiveee.setText(getResources().getQuantityString(R.plurals.contacts_selected, getCheckedCount(newgroup), getCheckedCount(newgroup)));
            String name_group = groupname.getText().toString();

            if ((name_group.length() > 0) && (getCheckedCount(newgroup) > 0)) {
                fab.setEnabled(true);
            } else {
                fab.setEnabled(false);
            }
        }
        // Strip visibility follows the stored count even when the click was ignored.
        if (getCheckedCount(newgroup) == 0) {
            recyclerViewHoriz.setVisibility(View.GONE);
        } else {
            recyclerViewHoriz.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Runs on the worker thread started by the create button. It builds the room JID and the
     * member lists, calls the server-side create, then opens the room only if the reply carries an
     * auth code. It reaches hideLoader on every path that returns normally.
     */
    private void createGroup(String roomName) {
        AccountJid account = AccountManager.getInstance().getAllAccounts().toArray(new AccountJid[]{})[0];
        com.quarelio.android.base.xmpp.smack.model.Connection conn = AccountManager.getInstance().getAccount(account).getParentConnection();
        GroupController group = new GroupController();

        String username = account.getFullJid().getLocalpartOrNull().toString();
        XMPPConnectionPropertiesFile xmppConnectionPropertiesFile = XMPPConnectionPropertiesFile.getXMPPConnectionPropertyFile(context);
        // Emoji become their ":alias:" text, and the loop below then strips the colons along with
        // the other forbidden characters.
        String cleanRoomName = EmojiParser.parseToAliases(roomName);
        for (String ch : forbiddenCharacters) {
            cleanRoomName = cleanRoomName.replace(ch, "");
        }
        // For example, the name "Team A/B" created by user "user1" gives "TeamAB_user1@groupchat."
        // followed by the configured host.
        String roomJid = cleanRoomName + "_" + username + "@groupchat." + xmppConnectionPropertiesFile.getHost();
        String allTarges = "";
        String myUserRole = "";
        // For each checked contact, the JID's local part and a role of "1" are appended, each
        // ending in ';', so the two strings line up by position. Two contacts a@h and b@h give
        // "a;b;" and "1;1;".
        for (int i = 0; i < newgroup.size(); i++) {
            if (newgroup.get(i).getCheck()) {
                String jid = newgroup.get(i).getContact().getUser().toString();
                allTarges += jid.substring(0,jid.indexOf("@")) + ";";
                myUserRole += "1" + ";";
            }

        }

        String result = "";
        try {
            // Failures are only printed. result then stays "", and the output-message check below
            // still runs.
            result = group.createGroup(conn, User.getInstance().getPassHash(), roomJid, false, allTarges, myUserRole, context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        }

        // Nothing is opened unless GroupController's output message contains "authcode".
        if (group.getOutputMessage().contains("authcode")) {
            // The room password is everything after the first '=' in the output message. For
            // example "authcode=abc" gives "abc".
            String roomPassword = group.getOutputMessage().substring(group.getOutputMessage().indexOf("=") + 1, group.getOutputMessage().length());
            // On "success" the group is created or joined on the server connection. Any other
            // result still goes on if this account already has an active chat with the room JID,
            // which is treated as an already existing group. Otherwise the result is only logged.
            if (result.equals("success")) {
                new ChatManagerController().createOrJoinGroup(conn.getConnection(), roomJid, "", User.getInstance().getFirstName(), roomName);
                inviteTargets(conn, roomJid);
                launchRoomChat(roomJid, roomPassword);
            }else {
                try {
                    if (MessageManager.getInstance().hasActiveChat(account, UserJid.from(roomJid))) {
                        Logger.error("Result already created: " + result);
                        inviteTargets(conn, roomJid);
                        launchRoomChat(roomJid, roomPassword);
                    }else {
                        Logger.error("Result error: " + result);
                    }
                } catch (UserJid.UserJidCreateException e) {
                    e.printStackTrace();
                }
            }
        }
        // Clears the loading state even when no room was opened, so the user can change the
        // selection and try again.
        hideLoader();
    }

    /**
     * Uses the full contact JID here, unlike the local parts sent to createGroup. Each checked
     * contact is invited and then granted admin in the room.
     */
    private void inviteTargets(com.quarelio.android.base.xmpp.smack.model.Connection conn, String roomJid) {
        for (int i = 0; i < newgroup.size(); i++) {
            if (newgroup.get(i).getCheck()) {
                String target = newgroup.get(i).getContact().getUser().toString();
                new ChatManagerController().mucInvite(conn, roomJid, target);
                new ChatManagerController().mucAddAdmin(conn, roomJid, target);
            }

        }

    }

    /**
     * If MUCManager already knows the room, it is joined. Otherwise a local room entry is created
     * with the user's first name as nickname and the password taken from the server reply.
     */
    private void launchRoomChat(String roomJid, String roomPassword){
        AccountJid account = AccountManager.getInstance().getAllAccounts().toArray(new AccountJid[]{})[0];
        try {
            if (MUCManager.getInstance().hasRoom(account, JidCreate.entityBareFrom(roomJid))) {
                MUCManager.getInstance().joinRoom(account, JidCreate.entityBareFrom(roomJid), false);
            } else {
                MUCManager.getInstance().createRoom(account, JidCreate.entityBareFrom(roomJid), Resourcepart.from(User.getInstance().getFirstName()), roomPassword, true);
            }
            // Opens the new group's chat screen through HomeActivity.
            startActivity(HomeActivity.createSpecificChatIntent(NewGroupActivity.this, account, UserJid.from(roomJid)));

        } catch (UserJid.UserJidCreateException e) {
            e.printStackTrace();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        // Runs even if building a JID failed above, so this screen closes in either case.
        finish();

    }



    /**
     * All view changes are posted to the UI thread because this is called from the worker thread.
     */
    private void showLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list_contacts.setEnabled(false);
                list_contacts.setClickable(false);
                recyclerView.setClickable(false);
                mIsLoading = true;
                fab.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread like showLoader. It re-enables the contact list and the button and
     * clears mIsLoading, which lets selections take effect again.
     */
    private void hideLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list_contacts.setEnabled(true);
                list_contacts.setClickable(true);
                recyclerView.setClickable(true);
                mIsLoading = false;
                fab.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Re-applies the button rule when the screen comes back, since the name or the selection may
     * have been restored or changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String name_group = groupname.getText().toString();
        if ((name_group.length() > 0) && (getCheckedCount(newgroup) > 0)) {
            fab.setEnabled(true);
        } else {
            fab.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean isLoadingHoriz() {
        return mIsLoading;
    }

    /**
     * A tap in the strip always unchecks that contact in the shared list.
     */
    @Override
    public void clickCheckBoxHoriz(int position) {
        newgroup.get(position).setCheck(false);
        // The whole vertical list is redrawn so the matching row's checkbox shows as unchecked.
        mAdapter.notifyDataSetChanged();
        mAdapterHoriz.updateData(newgroup);
        if (getCheckedCount(newgroup) == 0) {
            recyclerViewHoriz.setVisibility(View.GONE);
        } else {
            recyclerViewHoriz.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Counts checked rows in one pass. It returns 0 for an empty list.
     */
    private int getCheckedCount(List<NewGroup> groupnew) {
        int index = 0;
        for (NewGroup groupnewObj : groupnew)
            if (groupnewObj.getCheck()) {
                index = index + 1;
            }
        return index;
    }

   /**
    * Each row pairs with the color at the same index in colors, and the first matching row wins,
    * so this order sets which color shows.
    */
   int[][] states = new int[][] {
            new int[] { android.R.attr.state_pressed}, //pressed
            new int[] { android.R.attr.state_enabled}, //enabled
            new int[] {-android.R.attr.state_enabled}, //disabled
            new int[] {-android.R.attr.state_checked}  //unchecked
    };

    /**
     * These field initializers run when the activity object is constructed, before onCreate.
     * Color.parseColor throws IllegalArgumentException on a value it cannot parse.
     */
    int[] colors = new int[] {
            Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR_PRESSED")),
            Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR")),
            Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR_DISABLED")),
            Color.parseColor(getConfigValue("APP_PASSWORD_BUTTON_COLOR_PRESSED"))
    };

    ColorStateList myList = new ColorStateList(states, colors);

    //FILE PROVIDER

    public void changePictureGallery() {
        // Returns without opening the picker when either permission helper returns false.
        if (!PermissionsRequester.requestCameraPermissionIfNeeded(this, REQUEST_PERMISSION_GALLERY))
            return;
        if (!PermissionsRequester.requestFileWritePermissionIfNeeded(this, REQUEST_PERMISSION_GALLERY))
            return;
        // The result comes back to onActivityResult with request code Crop.REQUEST_PICK.
        Crop.pickImage(this, Crop.REQUEST_PICK);
    }

    public void changePictureCamera() {
        // Needs the same two permissions as the gallery path, under its own request code.
        if (!PermissionsRequester.requestCameraPermissionIfNeeded(this, REQUEST_PERMISSION_CAMERA))
            return;
        if (!PermissionsRequester.requestFileWritePermissionIfNeeded(this, REQUEST_PERMISSION_CAMERA))
            return;
        captureImage(this);

    }

    /**
     * The camera writes the full image into the file given as EXTRA_OUTPUT, so its result intent
     * may carry no data. That is why the file's URI and path are kept in fields.
     */
    private void captureImage(Context context) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing when no installed app handles the capture intent.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(context);
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A FileProvider content URI lets the camera app write into this app's storage.
                mCurrentPhotoUri = FileProvider.getUriForFile(context, AUTHORITY, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Only builds the path; the file itself is written later by the camera. The name is fixed per
     * user email, so each capture overwrites the previous one.
     */
    private File createImageFile(Context context) throws IOException {

        String imageFileName = User.getInstance().getEmail() + "_avatar_temp_group.jpg";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = new File(storageDir, imageFileName);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Decodes the image and scales it to 100 by 100, ignoring aspect ratio. It stores it as a JPEG
     * at quality 80 and shows it in the avatar. If decodeFile returns null, createScaledBitmap
     * throws, and onActivityResult's catch absorbs it.
     */
    private void setNewPicture(String path) {
        Bitmap square = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
        Bitmap resized = Bitmap.createScaledBitmap(square, 100, 100, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        // Written to the external storage root, not the app pictures folder used by
        // createImageFile, under the same file name.
        File finalCroppedImage = new File(Environment.getExternalStorageDirectory() + File.separator + User.getInstance().getEmail() + "_avatar_temp_group.jpg");
        try {
            finalCroppedImage.createNewFile();
            FileOutputStream fo = null;
            fo = new FileOutputStream(finalCroppedImage);
            fo.write(stream.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The avatar is updated only if the file exists after the write.
        if (finalCroppedImage.exists()) {
            group_avatar.setImageBitmap(resized);
        }
    }

    private void saveGroupAvatar(File source, String filename) {

        AccountJid accountJid = AccountManager.getInstance().getAllAccounts().toArray(new AccountJid[] {})[0];

        org.jivesoftware.smackx.vcardtemp.VCardManager vCardManager = org.jivesoftware.smackx.vcardtemp.VCardManager.getInstanceFor(AccountManager.getInstance().getAccount(accountJid).getConnection());

        try {
            byte[] myVCardAvatar = FileUtils.readFileToByteArray(source);
            VCard vCard = vCardManager.loadVCard();
            vCard.setAvatar(myVCardAvatar);
            VCardManager.getInstance().saveVCard(accountJid, vCard);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException | SmackException.NotConnectedException | IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Handles camera and gallery results alike by turning them into a file path for setNewPicture.
     * Any exception in this process is printed and the avatar stays unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == REQUEST_TAKE_PHOTO || requestCode ==  Crop.REQUEST_PICK) {
            // A cancelled or failed result drops the pending camera path.
            if (resultCode != RESULT_OK) {
                mCurrentPhotoPath = null;
                return;
            }
            try {

                String name = null;
                String size = null;
                // Starts as the camera output URI and is replaced when the intent carries its own
                // data URI.
                Uri uri = mCurrentPhotoUri;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    //check for legacy content URIs
                    if (getContentResolver().getType(uri) == null) {
                        name = FileUtil.getPath(this, uri);
                        name = new File(name).getName();
                    } else {
                        Uri returnUri = data.getData();

                        // Reads the display name and size columns of the first row. A null cursor
                        // leads to an exception that the outer catch absorbs.
                        Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null);
                        try {
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                            returnCursor.moveToFirst();

                            name = returnCursor.getString(nameIndex);
                            size = Long.toString(returnCursor.getLong(sizeIndex));
                        } finally {
                            returnCursor.close();
                        }

                        uri = data.getData();
                    }
                }
                try {
                    // For a camera result a pending camera path wins over the URI. It is cleared
                    // first so a later gallery pick uses the URI.
                    if (requestCode == REQUEST_TAKE_PHOTO && mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
                        String photoPath = mCurrentPhotoPath;
                        mCurrentPhotoPath = null;
                        setNewPicture(photoPath);
                    } else {
                        // Gallery picks, and camera results without a stored path, resolve the URI
                        // to a file path.
                        setNewPicture(FileUtil.getPath(this, uri));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * BaseActivity hook that shows the app_preview view.
     */
    @Override
    protected void showPreview() {
        findViewById(R.id.app_preview).setVisibility(View.VISIBLE);
    }

    /**
     * BaseActivity hook that hides the app_preview view.
     */
    @Override
    protected void hidePreview() {
        findViewById(R.id.app_preview).setVisibility(View.GONE);
    }

    @Override
    protected void switchFragment(Fragment fragment) {

    }

    @Override
    protected void switchFragment(Fragment fragment, String backStackName, boolean setTitle) {

    }
}
