/*
 * An async task base that owns one progress dialog at a time and merges three stop signals into
 * isDismissed. The task cancelling itself, the user cancelling the dialog, or the host Activity
 * finishing all count, and subclasses poll isDismissed to stop work.
 */
package com.brirotec.calendar_plus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> implements
        DialogInterface.OnCancelListener {

    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Volatile because the dialog cancel and onCancelled set it on the UI thread while subclass
     * work may read it on the background thread.
     */
    private volatile boolean isDismissed = false;

    protected ProgressAsyncTask(Context context) {
        super();
        this.context = context;
    }

    public void showProgress(int resource) {
        showProgress(context.getString(resource));
    }

    public void showProgress(String message) {
        // Closes any open dialog first, so repeated calls replace the message instead of stacking
        // dialogs.
        dismissProgress();
        // The last two flags make the dialog indeterminate and cancelable, and this is its cancel
        // listener, so backing out sets isDismissed.
        progressDialog = ProgressDialog.show(context, null, message, true,
                true, this);
    }

    public void dismissProgress() {
    	if (progressDialog!=null) {
    		progressDialog.dismiss();
    		progressDialog=null;
    	}
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        isDismissed = true;
    }

    @Override
    protected void onCancelled() {
        isDismissed = true;
        super.onCancelled();
    }
    
    protected boolean isDismissed() {
    	// The cast requires the context given to the constructor to be an Activity; any other
    	// Context throws ClassCastException here.
    	return isCancelled() || isDismissed || ((Activity) context).isFinishing();
    }
}
