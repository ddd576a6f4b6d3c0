package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models;

import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * The signed-in user for the whole process: identity, password hash, the flags the server sends
 * at authentication, and the key material bound by the protocol handlers.
 */
public class User {

    private static volatile User instance = null;

    private String email;
    private String passHash;
    private String firstName;
    private String lastName;
    private String authCode;
    private boolean newUser;
    private int companyId;
    private boolean shouldHideInviteBtn;
    private boolean shouldEncrypt;
    private Encrypto crypto;

    public static User getInstance() {
        if (instance == null) {
            synchronized (User.class) {
                if (instance == null) {
                    instance = new User();
                }
            }
        }
        return instance;
    }

    private User() {
    }

    /**
     * True for 40 hex digits, the form of a SHA-1 hash.
     */
    public static boolean isValidSHA1(String s) {
        return s != null && s.matches("[a-fA-F0-9]{40}");
    }

    public Encrypto getCrypto() { return crypto; }
    public void bindCrypto(Encrypto crypto) { this.crypto = crypto; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPassHash() { return passHash; }

    /**
     * Stores the SHA-1 hex of a password; a value that already is a SHA-1 hash is kept as it is.
     */
    public void setPassHash(String passHash) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        this.passHash = !isValidSHA1(passHash) ? Sha1Util.hash_output_b16(passHash) : passHash;
    }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getAuthCode() { return authCode; }
    public void setAuthCode(String authCode) { this.authCode = authCode; }

    public boolean getNewUser() { return newUser; }
    public void setNewUser(boolean newUser) { this.newUser = newUser; }

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public void setShouldHideInviteBtn(boolean shouldHideInviteBtn) { this.shouldHideInviteBtn = shouldHideInviteBtn; }
    public void setShouldEncrypt(boolean shouldEncrypt) { this.shouldEncrypt = shouldEncrypt; }

    /**
     * Forgets everything held for the signed-in user.
     */
    public void clearUserData() {
        email = null;
        passHash = null;
        firstName = null;
        lastName = null;
        authCode = null;
        newUser = false;
        companyId = 0;
        shouldHideInviteBtn = false;
        shouldEncrypt = false;
        crypto = null;
    }
}
