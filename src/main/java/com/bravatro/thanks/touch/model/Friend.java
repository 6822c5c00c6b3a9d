/*
 * A parcelable contact record with a name, a phone number, two flags and an optional MailedHistory
 * of sent items. Setters fill it after construction, both when callers build one and when CREATOR
 * rebuilds one from a parcel.
 */
package com.bravatro.thanks.touch.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact of the phone book, the user's own entry (isMyContact) or a recent sender (isRecent).
 * A Friend with a null name is the filler row of the receiver list. Parcelable so it can go into
 * Intents, Bundles and Touch's parcel; field order in writeToParcel and createFromParcel must stay
 * the same.
 */
public class Friend implements Parcelable {
    private String mName;
    private String mPhoneNumber;
    private boolean mIsMyContact;
    private boolean mIsRecent;
    private MailedHistory mSentHistory;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public boolean isMyContact() {
        return mIsMyContact;
    }

    public void setIsMyContact(boolean isMyContact) {
        this.mIsMyContact = isMyContact;
    }

    public boolean isRecent() {
        return mIsRecent;
    }

    public void setIsRecent(boolean isRecent) {
        this.mIsRecent = isRecent;
    }

    public MailedHistory getSentHistory() {
        return mSentHistory;
    }

    public void setSentHistory(MailedHistory sentHistory) {
        this.mSentHistory = sentHistory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mPhoneNumber);
        // The booleans travel as ints, 1 for true and 0 for false; the reader treats only 1 as
        // true.
        dest.writeInt(mIsMyContact ? 1 : 0);
        dest.writeInt(mIsRecent ? 1 : 0);
        // The nested history is written last and must stay last to match the read order.
        dest.writeParcelable(mSentHistory, 0);
    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {

        @Override
        public Friend createFromParcel(Parcel source) {
            // Fields are read in exactly the order writeToParcel wrote them: name, number, the two
            // flags, then the history.
            Friend friend = new Friend();
            friend.setName(source.readString());
            friend.setPhoneNumber(source.readString());
            friend.setIsMyContact(source.readInt() == 1);
            friend.setIsRecent(source.readInt() == 1);
            // The class loader lets readParcelable find MailedHistory's CREATOR; the cast expects
            // the nested value to be a MailedHistory or null.
            friend.setSentHistory((MailedHistory) source.readParcelable(MailedHistory.class.getClassLoader()));
            return friend;
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
