/*
 * Pairs a target user id and a count with that user's UserInfo, and lets the record travel in a
 * Parcel. writeToParcel writes the id, the count and then the nested UserInfo. CREATOR reads them
 * back in the same order, so a new field must be added at the same position on both sides.
 */
package com.bravatro.thanks.touch.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MailedHistory implements Parcelable {
    private int mTargetUserId;
    private int mCount;
    private UserInfo mTargerUserInfo;

    public int getTargetUserId() {
        return mTargetUserId;
    }
    public void setTargetUserId(int targetUserId) {
        this.mTargetUserId = targetUserId;
    }
    public int getCount() {
        return mCount;
    }
    public void setCount(int count) {
        this.mCount = count;
    }
    public UserInfo getTargerUserInfo() {
        return mTargerUserInfo;
    }
    public void setTargerUserInfo(UserInfo targerUserInfo) {
        this.mTargerUserInfo = targerUserInfo;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTargetUserId);
        dest.writeInt(mCount);
        // The nested UserInfo is written through its own writeToParcel. A null value is written as
        // a null marker and read back as null.
        dest.writeParcelable(mTargerUserInfo, 0);
    }

    public static final Parcelable.Creator<MailedHistory> CREATOR = new Parcelable.Creator<MailedHistory>() {

        @Override
        public MailedHistory createFromParcel(Parcel source) {
            MailedHistory sentHistory = new MailedHistory();
            sentHistory.setTargetUserId(source.readInt());
            sentHistory.setCount(source.readInt());
            // UserInfo's class loader is passed so that readParcelable can find UserInfo.CREATOR
            // to rebuild the nested object.
            sentHistory.setTargerUserInfo((UserInfo) source.readParcelable(UserInfo.class.getClassLoader()));
            return sentHistory;
        }

        @Override
        public MailedHistory[] newArray(int size) {
            return new MailedHistory[size];
        }
    };
}
