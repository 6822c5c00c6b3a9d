package com.bravatro.thanks.touch.task;

/**
 * The base DownloadTask names; it works as UserTask does.
 */
public abstract class AsyncTask<Params, Progress, Result> extends UserTask<Params, Progress, Result> {
}
