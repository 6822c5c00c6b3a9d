/*
 * Reads the phone entries from the device contacts, sorted by display name, into a list of Friend
 * objects on a background task, with a progress dialog shown meanwhile. loadContacts starts a task
 * only when none has run yet or the last one has finished, so calls made during a load are
 * ignored. When the task completes, the dialog is dismissed and the whole list goes to the
 * listener's onLoadComplete. Cancellation is reported through onLoadCancel.
 */
package com.bravatro.thanks.touch.task;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.Friend;
import com.bravatro.thanks.touch.ui.AlertDialogs;

import java.util.ArrayList;

public class LoadContactsTask {
    private OnLoadContactsTaskListener mListener;
    private LoadingTask mTask;
    private Context mContext;

    public LoadContactsTask(Context context, OnLoadContactsTaskListener listener) {
        this.mListener = listener;
        this.mContext = context;
    }

    public void loadContacts(Activity activity){
        if (mTask == null || mTask.getStatus() == UserTask.Status.FINISHED) {
            mTask = (LoadingTask)new LoadingTask().execute(activity);
        }
    }

    private class LoadingTask extends UserTask<Activity, Friend, ArrayList<Friend>> {

        @Override
        public void onPreExecute() {
            AlertDialogs.showProgressDialog(mContext, mContext.getResources().getString(R.string.txt_loading), false, null);
        }

        @Override
        public ArrayList<Friend> doInBackground(Activity... activity) {
            ArrayList<Friend> arrContacts = new ArrayList<Friend>();

            String contactNumber;
            String contactName;
            Friend contact;

            Uri aBook = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // Queries the Phone data table, so a contact with several numbers yields one row, and
            // therefore one Friend, for each number.
            Cursor cursor = mContext.getContentResolver().query(aBook, new String[] {
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts._ID
            }, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            // On an empty result the cursor already reports isAfterLast, so the loop body never
            // runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contact = new Friend();

                // A row with a null number still adds a Friend to the list, but with neither name
                // nor phone set.
                if (contactNumber != null) {
                    contact.setName(contactName);
                    // Keeps only digits, Latin letters, Hangul syllables and whitespace. For
                    // example, "+82 (10) 123-4567" becomes "82 10 1234567".
                    contact.setPhoneNumber(contactNumber.replaceAll("[^가-힣xfe0-9a-zA-Z\\s]",""));
                }
                arrContacts.add(contact);

                cursor.moveToNext();
            }
            cursor.close();

            return arrContacts;
        }

        @Override
        public void onProgressUpdate(Friend... values){
            mListener.onLoadUpdate(values[0]);
        }

        @Override
        public void onPostExecute(ArrayList<Friend> result){
            AlertDialogs.dismissProgressDialog();
            mListener.onLoadComplete(result);
        }

        @Override
        public void onCancelled() {
            mListener.onLoadCancel();
        }
    }


    public interface OnLoadContactsTaskListener {
        public void onLoadCancel();

        public void onLoadComplete(ArrayList<Friend> result);

        public void onLoadUpdate(Friend contact);
    }
}
