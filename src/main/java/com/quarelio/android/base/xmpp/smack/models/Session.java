/*
 * Keeps one shared store of protocol state for the whole process: key bytes and uid, challenge,
 * targets, password hashes, share pairings, file details and group settings. Callers write values
 * in one step and read them in a later one. A value stays until it is overwritten, because nothing
 * here clears fields. getInstance creates the store lazily, and every setter keeps its argument as
 * given except the two password setters, which hash their input first.
 */
package com.quarelio.android.base.xmpp.smack.models;

import com.quarelio.android.base.xmpp.smack.utils.Sha1Util;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.ShareV2Pairing;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public class Session {
    private byte[] keyByteArray;
    private String keyuid;
    private String challenge;
    private List<String> targetQiid;
    private List<String> targetEmail;
    private boolean keyShareIsAttachment;
    private String passHash;
    private String newpassHash;
    private String resetCode;
    private Map<Integer, ShareV2Pairing> shareMap;
    private Integer oldVersion;
    private LGenerator LG;
    private String filename;
    private String filesize;
    private String groupName;
    private Integer isGroup;
    private List<Integer> groupOwnership;
    private String groupAuthCode;
    private Integer declineOwnership;
    private Integer invalidateOldCode;
    private String updatedCryptoJson;

    private QuareLioFile quareLioFile;


    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * Session.
     */
    private static volatile Session instance;

    /**
     * Private, so getInstance is the only way to obtain a Session; fields not named here also
     * start as null or false by default.
     */
    private Session(){
        this.keyByteArray = null;
        this.keyuid = null;
        this.challenge = null;
        this.targetQiid = null;
        this.keyShareIsAttachment = false;
    }

    /**
     * The outer check skips locking once the instance exists. The inner check, made under the
     * lock, stops two threads that both saw null from creating two sessions.
     */
    public static Session getInstance(){
        if(instance == null){
            synchronized (Session.class){
                if(instance == null){
                    instance = new Session();
                }
            }
        }

        return instance;
    }

    public byte[] getKeyByteArray() {
        return keyByteArray;
    }

    /**
     * Stores the array reference itself, so later writes to the caller's array show through
     * getKeyByteArray.
     */
    public void setKeyByteArray(byte[] key) {
        this.keyByteArray = key;
    }

    public String getKeyuid() {
        return keyuid;
    }

    public void setKeyuid(String kuid) {
        this.keyuid = kuid;
    }

    public String getChallenge() { return challenge; }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public List<String> getTargetQiid() { return targetQiid; }

    /**
     * Keeps the caller's list object; changes made to it afterward are visible here.
     */
    public void setTargetQiid(List<String> targetQiid) {
        this.targetQiid = targetQiid;
    }

    public List<String> getTargetEmail() { return targetEmail; }

    public void setTargetEmail(List<String> targetEmail) {
        this.targetEmail = targetEmail;
    }

    public boolean getKeyShareIsAttachment() { return keyShareIsAttachment; }

    public void setKeyShareIsAttachment(boolean isAttachment) {
        this.keyShareIsAttachment = isAttachment;
    }

    public String getPassHash() {
        return passHash;
    }

    /**
     * Input that User.isValidSHA1 rejects is hashed with Sha1Util.hash_output_b16, and input it
     * accepts is stored unchanged, so passing an existing hash does not hash it twice. Exceptions
     * from hashing propagate, and the field is then left as it was.
     */
    public void setPassHash(String passHash) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        this.passHash = !User.isValidSHA1(passHash) ? Sha1Util.hash_output_b16(passHash) : passHash;
    }

    public String getNewpassHash() {
        return newpassHash;
    }

    /**
     * Follows the same hash-or-keep rule as setPassHash.
     */
    public void setNewpassHash(String newpassHash) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        this.newpassHash = !User.isValidSHA1(newpassHash) ? Sha1Util.hash_output_b16(newpassHash) : newpassHash;
    }

    public String getUpdatedCryptoJson() {
        return updatedCryptoJson;
    }

    public void setUpdatedCryptoJson(String uCryptoj) {
        this.updatedCryptoJson = uCryptoj;
    }

    public String getFilename() { return filename; }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilesize() { return filesize; }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    /**
     * Returns the stored map itself, so callers that edit it change the session's state.
     */
    public Map<Integer, ShareV2Pairing> getShareMap() {
        return shareMap;
    }

    public void setShareMap(Map<Integer, ShareV2Pairing> shareMap) {
        this.shareMap = shareMap;
    }

    /**
     * Reads and writes the field oldVersion; the accessor names differ from the field name.
     */
    public Integer getFileOldVersion() { return oldVersion; }

    public void setFileOldVersion(Integer oldVersion) {
        this.oldVersion = oldVersion;
    }

    /**
     * Returns the same QuareLioFile object that was set, not a copy.
     */
    public QuareLioFile getQuareLioFile() { return quareLioFile; }

    public void setQuareLioFile(QuareLioFile aPF) {
        this.quareLioFile = aPF;
    }

    public LGenerator getLG() { return LG; }

    public void setLG(LGenerator lg) {
        this.LG = lg;
    }

    public String getGroupName() { return groupName; }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<Integer> getGroupOwnership() { return groupOwnership; }

    public void setGroupOwnership(List<Integer> groupIds) {
        this.groupOwnership = groupIds;
    }

    public Integer getIsGroup() { return isGroup; }

    public void setIsGroup(Integer flag) { this.isGroup = flag; }

    public String getGroupAuthCode() { return groupAuthCode; }

    public void setGroupAuthCode(String authCode) { this.groupAuthCode = authCode; }

    public Integer getDeclineOwnership() { return declineOwnership; }

    public void setDeclineOwnership(Integer declineOwnership) { this.declineOwnership = declineOwnership; }

    public Integer getInvalidateOldCode() { return invalidateOldCode; }

    public void setInvalidateOldCode(Integer invalidateOldCode) { this.invalidateOldCode = invalidateOldCode; }

    public String getResetCode() { return resetCode; }

    public void setResetCode(String resetCode) { this. resetCode = resetCode; }

}
