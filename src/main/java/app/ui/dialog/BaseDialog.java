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
import app.common.ProgressTask;

public class BaseDialog extends b.l.a.c_2 implements View.OnClickListener {

    public ProgressTask task;
    public boolean lockOrientation, registrationEnabled = true;

    public BaseDialog() {}

    @Override
    public void M() {

        if (lockOrientation)
            if (n() != null)
                n().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            task.cancel(true);
            task.dismissProgress();
        }

        super.M();
    }

    public class RegistrationCallback implements TaskCallback {

        @Override
        public void runInBackground() throws Exception {

            ApplicationSysMobile application = (ApplicationSysMobile)
                    n().getApplication();
            application.requestRegistration();
        }

        @Override
        public void onTaskFinished(Exception error) {

            if (error != null) {
                showErrorDialog(error.getMessage());
                return;
            }

            n().startActivity(
                    new Intent(n(), Registro.class)
            );
        }
    }

    public Task runTask(TaskCallback task, String message) {

        // A pending registration replaces the requested task
        if (registrationEnabled) if (!AppPreferences.hasValidKey(n())) {

            try {

                AppPreferences.checkConnectionConfigured(n());
                this.task = new ProgressTask(n(), new RegistrationCallback(),
                        d(R.string.solicitando_registro), d(R.string.app_name)
                );

                this.task.execute();

            } catch (SyncException error) {

                ContextUtils.showMessage(n(), error.getMessage());

                a(new Intent(n(), Preferencia.class));
            }

            if (this.task != null)
                return this.task;
        }

        this.task = new ProgressTask(n(), task, message, d(R.string.app_name));
        this.task.execute();

        return this.task;
    }

    public void showErrorDialog(String error) {

        Bundle arguments = new Bundle();
        arguments.putString("message_dialog_key", error);

        MessageDialog dialog = new MessageDialog();
        dialog.e(arguments);

        dialog.listener = null;
        dialog.a(s_2, "message_dialog_tag");
    }

    @Override
    public Dialog f(Bundle savedInstanceState) {

        if (lockOrientation)
            if (n() != null)
                if (ContextUtils.isTablet(n()))
                    n().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                else
                    n().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Dialog dialog = super.f(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.button_cancelar) {
            a(false, false);
        }
    }
}
