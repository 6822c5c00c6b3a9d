/*
 * request() starts one parsing job at a time; a call made while a job is pending or running is
 * ignored. With a non-null message, a progress dialog is shown during the job. Cancelling that
 * dialog dismisses it, tells the listener, and cancels the task. When the job finishes, the same
 * Parsable is handed back, so the caller reads its results from that object. The listener is held
 * weakly, and every callback is skipped once it has been collected.
 */
package com.bravatro.thanks.touch.task;

import android.content.Context;
import android.content.DialogInterface;

import com.bravatro.thanks.touch.json.Parsable;
import com.bravatro.thanks.touch.log.Debug;
import com.bravatro.thanks.touch.ui.AlertDialogs;

import java.lang.ref.WeakReference;

/**
 * Runs a Parsable's parse in the background and reports to a listener.
 */
public class ParseTask {
    private final WeakReference<ParseListener> mListenerReference;
    private final Parsable mParsable;
    private Context mContext;
    private String mLoadingMsg;
    private Task mTask;

    public ParseTask(final Context context, final ParseListener listener, final String msg, final Parsable parsable) {
        mContext = context;
        mListenerReference = new WeakReference<ParseListener>(listener);
        mLoadingMsg = msg;
        mParsable = parsable;
    }

    public void request() {
        if (mTask == null || mTask.getStatus() == UserTask.Status.FINISHED) {
            mTask = (Task)new Task().execute();
        }
    }

    public class Task extends UserTask<Void, Object, Integer> {

        @Override
        public Integer doInBackground(Void... params) {
            mParsable.parse();
            // The result carries nothing; the outcome is read from the Parsable itself in
            // onDidFinish.
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (mLoadingMsg != null) {
                AlertDialogs.showProgressDialog(mContext, mLoadingMsg, false, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AlertDialogs.dismissProgressDialog();
                        if (mListenerReference.get() != null) {
                            mListenerReference.get().onDidCanceled();
                        }
                        mTask.cancel(true);
                    }
                });
            }
        }

        @Override
        public void onProgressUpdate(Object... progress) {
            if (mListenerReference.get() != null) {
                // The whole varargs array is passed as a single Object, so the listener receives
                // an Object[] rather than one value.
                mListenerReference.get().onUpdated(progress);
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Dismisses only when onPreExecute showed a dialog, which it does only for a non-null
            // message.
            if (mLoadingMsg != null) {
                AlertDialogs.dismissProgressDialog();
            }
            if (mListenerReference.get() != null) {
                // Exceptions thrown by the listener are logged here instead of escaping from the
                // task's completion step.
                try {
                    mListenerReference.get().onDidFinish(mParsable);
                } catch (final Exception e) {
                    Debug.exception("Parser Task Exception e:" + e.toString());
                }
            }
        }
    }

    public interface ParseListener {
        void onDidFinish(Parsable p);

        void onUpdated(Object o);

        void onDidCanceled();
    }

}
