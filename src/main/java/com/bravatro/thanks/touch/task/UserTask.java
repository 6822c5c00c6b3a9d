/*
 * Runs doInBackground as a FutureTask on a thread pool shared by every task, then posts the
 * outcome to a Handler on the main looper. There, finish chooses onCancelled or onPostExecute and
 * marks the task FINISHED. execute creates mFuture, and cancel and finish both read it, so neither
 * has any effect before execute. mStatus is written on the main thread and may be read from any
 * thread.
 */
package com.bravatro.thanks.touch.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on a worker thread; onPreExecute, onProgressUpdate, onPostExecute and
 * onCancelled run on the main thread. A task runs once.
 */
public abstract class UserTask<Params, Progress, Result> {
    /**
     * Cached pool: an idle thread is reused, otherwise a new one is made, so tasks run
     * concurrently with no fixed limit.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Status mStatus = Status.PENDING;
    private FutureTask<Result> mFuture;

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public final Status getStatus() {
        return mStatus;
    }

    /**
     * Call on the main thread: onPreExecute runs before this returns.
     */
    public final UserTask<Params, Progress, Result> execute(final Params... params) {
        mStatus = Status.RUNNING;
        onPreExecute();

        mFuture = new FutureTask<Result>(new Callable<Result>() {
            public Result call() {
                return doInBackground(params);
            }
        }) {
            // Runs on the thread that completed the future, not the main thread: after call
            // returns, after it throws, or inside cancel.
            @Override
            protected void done() {
                Result result = null;
                try {
                    // A cancelled future's get throws CancellationException, so result stays null
                    // and finish later sees isCancelled.
                    result = get();
                } catch (CancellationException e) {
                } catch (Exception e) {
                    // An exception from doInBackground arrives here wrapped by get and is rethrown
                    // before the post, so finish is not reached.
                    throw new RuntimeException("An error occured while executing doInBackground()", e);
                }
                final Result finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        finish(finalResult);
                    }
                });
            }
        };
        sExecutor.execute(mFuture);
        return this;
    }

    /**
     * A cancelled task gets onCancelled instead of onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // With no future yet this returns false and changes nothing.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    private void finish(Result result) {
        if (mFuture.isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
        // Set after the callback, so getStatus still reads RUNNING inside onPostExecute and
        // onCancelled.
        mStatus = Status.FINISHED;
    }
}
