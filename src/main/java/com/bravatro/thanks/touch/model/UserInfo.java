/*
 * Holds one user's profile and counters and carries them in a Parcel. There are 18 fields, ints
 * and strings mixed. writeToParcel and CREATOR.createFromParcel handle them in exactly the same
 * order. Because a Parcel is read by position, reordering one side shifts every later value into
 * the wrong field. The constants give codes for gender and friend state, but the fields are plain
 * ints and the setters accept any value.
 */
package com.bravatro.thanks.touch.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    /**
     * Codes for mGender. A new UserInfo starts at 0, which equals GENDER_UNKWON.
     */
    public static final int GENDER_UNKWON = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_MALE = 2;
    /**
     * Codes for mFriendState. A new UserInfo starts at 0, which equals FRIEND_STATE_UNKOWN.
     */
    public static final int FRIEND_STATE_UNKOWN = 0;
    public static final int FRIEND_STATE_FRIEND = 1;
    public static final int FRIEND_STATE_ASKING_FOR_FIREND = 2;

    private int mId;
    private String mName;
    private String mPhoneNumber;
    /**
     * Dates are kept as the strings given, together with mCreatedAt and mLastLoggedAt; nothing
     * here parses or checks their format.
     */
    private String mBirthday;
    private int mGender;
    private String mProfileImageUrl;
    private String mCoverImageUrl;
    private String mComment;
    private int mFriendCount;
    private int mVirusCount;
    private int mCardComboCount;
    private int mHappyScore;
    private String mCreatedAt;
    private String mLastLoggedAt;
    private int mFriendState;
    /**
     * Stored as an int rather than a boolean, and passed through unchanged.
     */
    private int mIsMember;
    /**
     * These two counters are the last values written and read; a new field appended after them on
     * both sides keeps all earlier positions unchanged.
     */
    private int mVoicemailSentCount;
    private int mVoicemainReceivedCount;

    public int getVoicemailSentCount() {
        return mVoicemailSentCount;
    }

    public void setVoicemailSentCount(int voicemailSentCount) {
        mVoicemailSentCount = voicemailSentCount;
    }

    public int getVoicemainReceivedCount() {
        return mVoicemainReceivedCount;
    }

    public void setVoicemainReceivedCount(int voicemainReceivedCount) {
        mVoicemainReceivedCount = voicemainReceivedCount;
    }

    public int getId() {
        return mId;
    }

    public void setId(int userId) {
        this.mId = userId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phone) {
        this.mPhoneNumber = phone;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.mProfileImageUrl = profileImageUrl;
    }

    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.mCoverImageUrl = coverImageUrl;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public int getFriendCount() {
        return mFriendCount;
    }

    public void setFriendCount(int friendCount) {
        this.mFriendCount = friendCount;
    }

    public int getVirusCount() {
        return mVirusCount;
    }

    public void setVirusCount(int virusCount) {
        this.mVirusCount = virusCount;
    }

    public int getCardComboCount() {
        return mCardComboCount;
    }

    public void setCardComboCount(int cardComboCount) {
        this.mCardComboCount = cardComboCount;
    }

    public int getHappyScore() {
        return mHappyScore;
    }

    public void setHappyScore(int happyScore) {
        this.mHappyScore = happyScore;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.mCreatedAt = createdAt;
    }

    public String getLastLoggedAt() {
        return mLastLoggedAt;
    }

    public void setLastLoggedAt(String lastLoggedAt) {
        this.mLastLoggedAt = lastLoggedAt;
    }

    public int getFriendState() {
        return mFriendState;
    }

    public void setFriendState(int friendState) {
        this.mFriendState = friendState;
    }

    public int getIsMember() {
        return mIsMember;
    }

    public void setIsMember(int isMember) {
        this.mIsMember = isMember;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the only contract with createFromParcel: id, three strings, gender, three
        // strings, four ints, two strings, then four ints.
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mPhoneNumber);
        dest.writeString(mBirthday);
        // Ints and strings alternate, so each position needs a matching readInt or readString. A
        // mismatch would put bytes meant for one type into a field of the other type.
        dest.writeInt(mGender);
        dest.writeString(mProfileImageUrl);
        dest.writeString(mCoverImageUrl);
        dest.writeString(mComment);
        dest.writeInt(mFriendCount);
        dest.writeInt(mVirusCount);
        dest.writeInt(mCardComboCount);
        dest.writeInt(mHappyScore);
        // A null string is written as a null marker and comes back as null, not as an empty
        // string.
        dest.writeString(mCreatedAt);
        dest.writeString(mLastLoggedAt);
        dest.writeInt(mFriendState);
        dest.writeInt(mIsMember);
        dest.writeInt(mVoicemailSentCount);
        dest.writeInt(mVoicemainReceivedCount);
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

        @Override
        public UserInfo createFromParcel(Parcel source) {
            // Starts from an empty object and fills it through the setters in the same order the
            // values were written.
            UserInfo userInfo = new UserInfo();
            userInfo.setId(source.readInt());
            userInfo.setName(source.readString());
            userInfo.setPhoneNumber(source.readString());
            userInfo.setBirthday(source.readString());
            userInfo.setGender(source.readInt());
            userInfo.setProfileImageUrl(source.readString());
            userInfo.setCoverImageUrl(source.readString());
            userInfo.setComment(source.readString());
            userInfo.setFriendCount(source.readInt());
            userInfo.setVirusCount(source.readInt());
            userInfo.setCardComboCount(source.readInt());
            userInfo.setHappyScore(source.readInt());
            userInfo.setCreatedAt(source.readString());
            userInfo.setLastLoggedAt(source.readString());
            userInfo.setFriendState(source.readInt());
            userInfo.setIsMember(source.readInt());
            userInfo.setVoicemailSentCount(source.readInt());
            userInfo.setVoicemainReceivedCount(source.readInt());
            return userInfo;
        }

        @Override
        public UserInfo[] newArray(int size) {
            // Only allocates the array; its slots are null until the caller fills them.
            return new UserInfo[size];
        }
    };
}
