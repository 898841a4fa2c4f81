/*
 * Runs background work behind a progress indicator from a dialog fragment, and swaps in a
 * key-registration task when registration is enabled and no valid stored key exists. runTask keeps
 * the started ProgressTask in the shared task field, and onDestroy cancels it if it is still
 * running. When lockOrientation is set, onCreateDialog fixes the screen orientation and onDestroy
 * releases it. Registration failures are shown through showErrorDialog, and a click on the cancel
 * button dismisses the dialog.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Preferencia;
import com.brivono.sysmobile.view.activity.Registro;

import app.data.dao.AppPreferences;

import app.util.ContextUtils;

import app.exception.SyncException;
import app.task.Task;
import app.task.TaskCallback;
import app.util.ProgressTask;

import androidx.fragment.app.DialogFragment;

public class BaseDialog extends DialogFragment implements View.OnClickListener {

    public ProgressTask task;
    /**
     * lockOrientation defaults to false, while registrationEnabled defaults to true, so every
     * runTask call checks for a valid key unless registrationEnabled is cleared.
     */
    public boolean lockOrientation, registrationEnabled = true;

    public BaseDialog() {}

    @Override
    public void onDestroy() {

        if (lockOrientation)
            if (getActivity() != null)
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // A task that is still running is interrupted and its progress indicator dismissed,
        // because the fragment that started them is being destroyed.
        if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            task.cancel(true);
            task.dismissProgress();
        }

        super.onDestroy();
    }

    public class RegistrationCallback implements TaskCallback {

        @Override
        public void runInBackground() throws Exception {

            ApplicationSysMobile application = (ApplicationSysMobile)
                    getActivity().getApplication();
            application.generateKey();
        }

        @Override
        public void onTaskResult(Exception error) {

            // A non-null error shows its message in a dialog and skips opening the registration
            // screen.
            if (error != null) {
                showErrorDialog(error.getMessage());
                return;
            }

            getActivity().startActivity(
                    new Intent(getActivity(), Registro.class)
            );
        }
    }

    public Task runTask(TaskCallback task, String message) {

        // A pending registration replaces the requested task
        if (registrationEnabled) if (!AppPreferences.hasValidKey(getActivity())) {

            try {

                // If the connection is not configured this throws SyncException, so the user sees
                // the message and is sent to the preferences screen instead of registering.
                AppPreferences.checkConnectionConfigured(getActivity());
                this.task = new ProgressTask(getActivity(), new RegistrationCallback(),
                        getString(R.string.solicitando_registro), getString(R.string.app_name)
                );

                this.task.execute();

            } catch (SyncException error) {

                ContextUtils.showToast(getActivity(), error.getMessage());

                startActivity(new Intent(getActivity(), Preferencia.class));
            }

            // If this.task is set at this point it is returned and the requested callback never
            // runs; if it is null, control falls through and runs the requested task.
            if (this.task != null)
                return this.task;
        }

        this.task = new ProgressTask(getActivity(), task, message, getString(R.string.app_name));
        this.task.execute();

        return this.task;
    }

    public void showErrorDialog(String error) {

        Bundle arguments = new Bundle();
        arguments.putString("message_dialog_key", error);

        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(arguments);

        dialog.listener = null;
        dialog.show(getParentFragmentManager(), "message_dialog_tag");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Tablets lock to sensor portrait and other devices to sensor landscape; onDestroy resets
        // the orientation to unspecified.
        if (lockOrientation)
            if (getActivity() != null)
                if (ContextUtils.isTablet(getActivity()))
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                else
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to be called before the window content is set, so it runs right after
        // the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Only the cancel button is handled; clicks on any other view are ignored.
        if (id == R.id.button_cancelar) {
            dismiss();
        }
    }
}
