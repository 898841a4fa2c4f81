/*
 * Runs the work of a TaskCallback off the UI thread while showing progress. With an activity,
 * progress is a modal dialog that cannot be cancelled. With a fragment, it is a progress bar found
 * by id in the fragment's view. onPreExecute shows the progress. doInBackground calls
 * runInBackground and returns any exception instead of throwing it. onPostExecute hides the
 * progress and then passes that exception, or null, to onTaskResult on the UI thread.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.task.Task;
import app.task.TaskCallback;

// runs a TaskCallback in the background behind a progress dialog, or an inline progress bar of a fragment
public class ProgressTask extends AsyncTask<Void, Void, Exception> implements Task {

    private final TaskCallback callback;
    private final String title;
    private String message;
    private Activity activity;
    private Fragment fragment;
    private int progressBarId;
    private ProgressDialog dialog;

    public ProgressTask(Activity activity, TaskCallback callback, String message, String title) {
        this.activity = activity;
        this.callback = callback;
        this.message = message;
        this.title = title;
    }

    public ProgressTask(Fragment fragment, TaskCallback callback, int progressBarId, String title) {
        this.fragment = fragment;
        this.callback = callback;
        this.progressBarId = progressBarId;
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        // The fragment constructor sets fragment, and the activity constructor sets activity, so
        // which one is non-null picks the kind of progress.
        if (fragment != null)
            setProgressBarVisibility(View.VISIBLE);
        else
            dialog = ProgressDialog.show(activity, title, message, true, false);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The exception is returned rather than thrown, so onTaskResult receives it. A null return
        // means success.
        try {
            callback.runInBackground();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        // The progress is hidden before the callback runs, so the callback can start its own
        // dialogs or screens.
        dismissProgress();
        callback.onTaskResult(e);
    }

    public void dismissProgress() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (fragment != null)
            setProgressBarVisibility(View.GONE);
    }

    private void setProgressBarVisibility(int visibility) {
        // The view is null once the fragment's layout is gone, and then the bar is left untouched.
        View root = fragment.getView();
        View bar = root == null ? null : root.findViewById(progressBarId);
        if (bar != null)
            bar.setVisibility(visibility);
    }
}
