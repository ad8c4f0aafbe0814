package com.brirotec.calendar_plus.utils;

/**
 * The base of the app's background tasks, with the contract of android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
