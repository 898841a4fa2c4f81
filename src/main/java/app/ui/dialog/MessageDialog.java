/*
 * Shows a single message taken from the fragment arguments, with an OK button. The listener is
 * notified when the dialog goes away, whether through OK or any other path that reaches onDestroy.
 * notifyOnDismiss stops a second call once the OK handler has already notified.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivono.sysmobile.R;

public class MessageDialog extends BaseDialog {

    public DismissListener listener;
    /**
     * Cleared after the OK handler notifies, so onDestroy does not report the same dismissal
     * again; it stays true when no listener was set.
     */
    public boolean notifyOnDismiss = true;

    public MessageDialog() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        String message;

        // A missing message ends the dialog at once instead of showing an empty one.
        if ((bundle == null) || (!bundle.containsKey("message_dialog_key"))) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        } else {
            message = bundle.getString("message_dialog_key");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {

            dismiss();

            if (listener != null) {

                listener.onMessageDismissed(MessageDialog.this);
                notifyOnDismiss = false;
            }

        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        // Covers endings that did not go through the OK handler.
        if (listener != null && notifyOnDismiss)
            listener.onMessageDismissed(this);
        super.onDestroy();
    }

    public interface DismissListener {

        void onMessageDismissed(DialogFragment dialog);
    }
}
