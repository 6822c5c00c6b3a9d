/*
 * Holds one voicemail record: the ids and profile objects of a user and a target user, integer
 * read and public flags, image and audio urls, touched locations, text contents and a creation
 * time kept as a string. Android components can pass it as a Parcelable. writeToParcel flattens
 * the fields in a fixed order, and CREATOR builds a new instance by reading them back in that same
 * order. The deletable flag lives only in memory and is not part of the parcel.
 */
package com.bravatro.thanks.touch.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Voicemail implements Parcelable {
    private int mId;
    private int mUserId;
    private UserInfo mUserInfo;
    private int mTargetUserId;
    private UserInfo mTargetUserInfo;
    /**
     * Stored as an int rather than a boolean, so it goes through the parcel directly with writeInt
     * and readInt; the same holds for mIsPublic.
     */
    private int mIsRead;
    private int mIsPublic;
    private String mBackgroundImageUrl;
    private String mBackgroundThumbImageUrl;
    private String mAudioUrl;
    private String mTouchedLocations;
    private String mContents;
    /**
     * Kept as the raw string; nothing in this class parses it into a date or time.
     */
    private String mCreatedAt;
    /**
     * Not written by writeToParcel, so an instance rebuilt through CREATOR always starts with
     * false here, whatever the sender held.
     */
    private boolean mIsDeletalbe;

    public static final int BOX_TYPE_INBOX = 1;
    public static final int BOX_TYPE_SENTBOX = 2;

    public void setDeletable(boolean isDeleltalbe) {
        mIsDeletalbe = isDeleltalbe;
    }

    public boolean getDeletable() {
        return mIsDeletalbe;
    }

    public String getBackgroundThumbImageUrl() {
        return mBackgroundThumbImageUrl;
    }

    public void setBackgroundThumbImageUrl(String backgroundThumbImageUrl) {
        mBackgroundThumbImageUrl = backgroundThumbImageUrl;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
    }

    public int getTargetUserId() {
        return mTargetUserId;
    }

    public void setTargetUserId(int targetUserId) {
        this.mTargetUserId = targetUserId;
    }

    public UserInfo getTargetUserInfo() {
        return mTargetUserInfo;
    }

    public void setTargetUserInfo(UserInfo targetUserInfo) {
        this.mTargetUserInfo = targetUserInfo;
    }

    public int getIsRead() {
        return mIsRead;
    }

    public void setIsRead(int isRead) {
        this.mIsRead = isRead;
    }

    public int getIsPublic() {
        return mIsPublic;
    }

    public void setIsPublic(int isPublic) {
        this.mIsPublic = isPublic;
    }

    public String getBackgroundImageUrl() {
        return mBackgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.mBackgroundImageUrl = backgroundImageUrl;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.mAudioUrl = audioUrl;
    }

    public String getTouchedLocations() {
        return mTouchedLocations;
    }

    public void setTouchedLocations(String touchedLocations) {
        mTouchedLocations = touchedLocations;
    }

    public String getContents() {
        return mContents;
    }

    public void setContents(String contents) {
        mContents = contents;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    /**
     * Reads in writeToParcel's order: id, user id, user info, target id, target info, read flag,
     * public flag, then the six strings. Reordering or adding a field on one side only shifts
     * every later value.
     */
    public static final Creator<Voicemail> CREATOR = new Creator<Voicemail>() {

        public Voicemail createFromParcel(Parcel source) {
            Voicemail vm = new Voicemail();
            vm.setId(source.readInt());
            vm.setUserId(source.readInt());
            // Passing UserInfo's class loader lets the parcel locate the UserInfo class while
            // unmarshalling; a null user written on the other side comes back as null.
            vm.setUserInfo((UserInfo)source.readParcelable(UserInfo.class.getClassLoader()));
            vm.setTargetUserId(source.readInt());
            vm.setTargetUserInfo((UserInfo)source.readParcelable(UserInfo.class.getClassLoader()));
            vm.setIsRead(source.readInt());
            vm.setIsPublic(source.readInt());
            // readString gives back null wherever writeString was given null, so unset urls and
            // texts stay null after the round trip.
            vm.setBackgroundImageUrl(source.readString());
            vm.setBackgroundThumbImageUrl(source.readString());
            vm.setAudioUrl(source.readString());
            vm.setTouchedLocations(source.readString());
            vm.setContents(source.readString());
            vm.setCreatedAt(source.readString());
            return vm;
        }

        // Required by the Creator contract; returns an array of the requested size whose slots are
        // all null.
        public Voicemail[] newArray(int size) {
            return new Voicemail[size];
        }
    };

    @Override
    public int describeContents() {
        // Nothing here writes file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mUserId);
        // Nested user objects are always written with flags 0, whatever flags the caller passes
        // in.
        dest.writeParcelable(mUserInfo, 0);
        dest.writeInt(mTargetUserId);
        dest.writeParcelable(mTargetUserInfo, 0);
        dest.writeInt(mIsRead);
        dest.writeInt(mIsPublic);
        dest.writeString(mBackgroundImageUrl);
        dest.writeString(mBackgroundThumbImageUrl);
        dest.writeString(mAudioUrl);
        dest.writeString(mTouchedLocations);
        dest.writeString(mContents);
        dest.writeString(mCreatedAt);
    }
}
