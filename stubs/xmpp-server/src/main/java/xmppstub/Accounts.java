// Stand-in for the app maker's XMPP server: its user accounts and each user's key material, made and kept the way the
// client's protocol handlers read them (crypto files a..f: kpart1, qiid, expo, mod, vval, kpart3).
package xmppstub;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Accounts {
    private static final byte[] IV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class Account {
        public final String email;
        public final String qiid;
        public final String kpart1 = Data.random_b16(48);
        public final String kpart3 = Data.random_b16(32);
        public final String expo = Data.random_b16(32);
        public final String mod = BigInteger.probablePrime(128, RANDOM).toString(16);
        public final String vval = Data.random_b16(32);
        /** The password challenge that CHPW and CHP2 carry from one password to the next. */
        public final String pChallenge = Data.random_b16(32);
        /** a, f, c and the password challenge, each Base64 of AES under the password key. */
        public String a, f, c, epChallenge;
        /** Known while the server set the password itself (registration, RSPW); unknown after the user chose one. */
        public String passHash;
        public boolean verified;
        public String resetCode;
        public String firstName, lastName;

        Account(String email) {
            this.email = email;
            qiid = "q" + Data.random_b16(15);
        }

        /** Encrypts the key material under a password the server knows. */
        void setPassword(String password) throws Exception {
            passHash = passHash(password);
            a = encrypt(passHash, kpart1);
            f = encrypt(passHash, kpart3);
            c = encrypt(passHash, expo);
            epChallenge = encrypt(passHash, pChallenge);
        }
    }

    final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    final Map<String, Account> byQiid = new ConcurrentHashMap<>();

    public Account byEmail(String email) {
        return email == null ? null : byEmail.get(email.toLowerCase());
    }

    public Account byQiid(String qiid) {
        return qiid == null ? null : byQiid.get(qiid);
    }

    Account create(String email) {
        Account a = new Account(email);
        byEmail.put(email.toLowerCase(), a);
        byQiid.put(a.qiid, a);
        return a;
    }

    /** The client's rule (User.setPassHash): a password is kept as its SHA-1 hex unless it already is one. */
    static String passHash(String password) throws Exception {
        return User.isValidSHA1(password) ? password : Sha1Util.hash_output_b16(password);
    }

    static String sha1(String s) throws Exception {
        return Sha1Util.hash_output_b16(s);
    }

    static String randomCode(int n) {
        return Data.random_b16(n).toUpperCase();
    }

    /** AES/CBC under the client's AesUtil key for {@code secret}: the first 32 hex digits of its SHA-1, fixed IV. */
    private static Cipher cipher(int mode, String secret) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(sha1(secret).substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
        return c;
    }

    public static String encrypt(String secret, String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, secret).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String secret, String base64) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, secret).doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** True when two Base64 texts carry the same bytes (the client's Base64 breaks lines). */
    static boolean sameBytes(String x, String y) {
        return x != null && y != null && java.util.Arrays.equals(Base64.getMimeDecoder().decode(x), Base64.getMimeDecoder().decode(y));
    }
}
