/*
 * Touch is both the Application subclass and a process-wide holder of session state: device id,
 * auth key, contacts, current user and four voicemail lists. getInstance lazily creates a shared
 * object with new, and setTouch replaces it, for example with one rebuilt from a Parcel through
 * CREATOR. The device id and auth key are loaded from ConfigAdapter on first access and then
 * cached. The Context setters write to ConfigAdapter first and then update the cache. The
 * mail-list getters create empty lists on demand, while getContacts and getUserInfo can return
 * null.
 */
package com.bravatro.thanks.touch.model;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravatro.thanks.touch.db.ConfigAdapter;

import java.util.ArrayList;

public class Touch extends Application implements Parcelable {
    /**
     * setTouch swaps this reference, but callers that kept the old instance keep reading the old
     * state.
     */
    private static Touch sInstance;

    private int mDeviceId;
    private String mDeviceAuthkey;
    private ArrayList<Friend> mContacts;
    private UserInfo mUserInfo;
    private ArrayList<Voicemail> mInBoxMails;
    private ArrayList<Voicemail> mSentBoxMails;
    private ArrayList<Voicemail> mInBoxDeletableMails;
    private ArrayList<Voicemail> mSentDeletableMails;

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public static synchronized Touch getInstance(){
        if(sInstance == null){
            sInstance = new Touch();
        }
        return sInstance;
    }

    public ArrayList<Voicemail> getInBoxDeletableMails(){
        // Creates the list once and then returns the same object, so callers change the stored
        // list directly. Setting null makes the next call create a fresh empty list.
        if(mInBoxDeletableMails == null){
            mInBoxDeletableMails = new ArrayList<Voicemail>();
        }
        return mInBoxDeletableMails;
    }
    public void setInBoxDeletableMails(ArrayList<Voicemail> inBoxDeletableMails){
        mInBoxDeletableMails = inBoxDeletableMails;
    }

    public ArrayList<Voicemail> getSentDeletableMails(){
        if(mSentDeletableMails == null){
            mSentDeletableMails = new ArrayList<Voicemail>();
        }
        return mSentDeletableMails;
    }

    public void setSentDeletableMails(ArrayList<Voicemail> sentDeletableMails){
        mSentDeletableMails = sentDeletableMails;
    }

    public static void setTouch(Touch touch){
        sInstance = touch;
    }

    public ArrayList<Voicemail> getInBoxMails(){
        if(mInBoxMails == null){
            mInBoxMails = new ArrayList<Voicemail>();
        }
        return mInBoxMails;
    }
    public void setInBoxMails(ArrayList<Voicemail> inBoxMails){
        mInBoxMails = inBoxMails;
    }

    public ArrayList<Voicemail> getSentBoxMails(){
        if(mSentBoxMails == null){
            mSentBoxMails = new ArrayList<Voicemail>();
        }
        return mSentBoxMails;
    }

    public void setSentBoxMails(ArrayList<Voicemail> sentBoxMails){
        mSentBoxMails = sentBoxMails;
    }

    public void setContacts(ArrayList<Friend> contacts){
        mContacts = contacts;
    }

    public ArrayList<Friend> getContacts(){
        return mContacts;
    }

    /**
     * 0 also means "not loaded yet." If ConfigAdapter holds 42, the first call reads "device_id"
     * and caches 42, and later calls return 42 without touching config. A stored 0 is read again
     * on every call.
     */
    public int getDeviceId(Context context){
        if(mDeviceId == 0){
            mDeviceId = ConfigAdapter.getInt(context, "device_id");
        }
        return mDeviceId;
    }

    /**
     * Writes to config before the cache. The int-only overload below changes only the field, so a
     * value set that way is not written to config.
     */
    public void setDeviceId(Context context, int deviceId){
        ConfigAdapter.setInt(context, "device_id", deviceId);
        setDeviceId(deviceId);
    }

    public void setDeviceId(int deviceId){
        this.mDeviceId = deviceId;
    }

    /**
     * null means "not loaded yet," so a key missing from config is looked up again on each call.
     */
    public String getDeviceAuthkey(Context context){
        if(mDeviceAuthkey == null){
            mDeviceAuthkey = ConfigAdapter.getString(context, "device_authkey");
        }
        return mDeviceAuthkey;
    }

    public void setDeviceAuthKey(Context context, String deviceAuthKey){
        ConfigAdapter.setString(context, "device_authkey", deviceAuthKey);
        setDeviceAuthkey(deviceAuthKey);
    }

    public void setDeviceAuthkey(String deviceAuthKey){
        this.mDeviceAuthkey = deviceAuthKey;
    }

    public void setUserInfo(UserInfo userInfo){
        mUserInfo = userInfo;
    }

    public UserInfo getUserInfo(){
        return mUserInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDeviceId);
        dest.writeString(mDeviceAuthkey);
        // writeList writes a null list as null, and readArrayList returns null for it. For the
        // four mail lists, the lazy getters then replace that null with an empty list.
        dest.writeList(mContacts);
        dest.writeParcelable(mUserInfo, 0);
        dest.writeList(mInBoxMails);
        dest.writeList(mSentBoxMails);
        dest.writeList(mInBoxDeletableMails);
        dest.writeList(mSentDeletableMails);
    }

    public static final Parcelable.Creator<Touch> CREATOR = new Parcelable.Creator<Touch>() {

        @Override
        public Touch createFromParcel(Parcel source) {
            // Built with new rather than getInstance, so the result becomes the shared instance
            // only if it is passed to setTouch.
            Touch touch = new Touch();
            touch.setDeviceId(source.readInt());
            touch.setDeviceAuthkey(source.readString());
            touch.setContacts(source.readArrayList(Friend.class.getClassLoader()));
            touch.setUserInfo((UserInfo) source.readParcelable(UserInfo.class.getClassLoader()));
            touch.setInBoxMails(source.readArrayList(Voicemail.class.getClassLoader()));
            touch.setSentBoxMails(source.readArrayList(Voicemail.class.getClassLoader()));
            touch.setInBoxDeletableMails(source.readArrayList(Voicemail.class.getClassLoader()));
            touch.setSentDeletableMails(source.readArrayList(Voicemail.class.getClassLoader()));
            return touch;
        }

        @Override
        public Touch[] newArray(int size) {
            return new Touch[size];
        }
    };
}
