package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.brivono.sysmobile.R;

public class MessageDialog extends BaseDialog {

    public DismissListener listener;
    public boolean notifyOnDismiss = true;

    public MessageDialog() {}

    @Override
    public Dialog f(Bundle savedInstanceState) {

        Bundle bundle = g_3;
        String message;

        if ((bundle == null) || (!bundle.containsKey("message_dialog_key"))) {
            a(false, false);
            return super.f(savedInstanceState);
        } else {
            message = bundle.getString("message_dialog_key");
        }

        b.b.k.m.a_2 a = new b.b.k.m.a_2(n());
        a.a.h = message;

        a.b(R.string.ok, (dialog, which) -> {

            a(false, false);

            if (listener != null) {

                listener.checkBluetooth(MessageDialog.this);
                notifyOnDismiss = false;
            }

        });

        return a.a();
    }

    @Override
    public void M() {
        if (listener != null && notifyOnDismiss)
            listener.checkBluetooth(this);
        super.M();
    }

    public interface DismissListener {

        void checkBluetooth(b.l.a.c_2 dialog);
    }
}
