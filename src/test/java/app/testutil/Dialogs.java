package app.testutil;

import static app.testutil.Tasks.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The app's dialogs as a user reads and answers them. */
public final class Dialogs {

    /** The latest framework AlertDialog. */
    public static AlertDialog alert() {
        // Only framework dialogs; AppCompat alerts are looked up with compatAlert.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the latest framework AlertDialog with the given button and runs what it posted. */
    public static void answer(int button) {
        answer(alert(), button);
    }

    public static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle() runs the work the click posted, so its effects can be checked right after.
        idle();
    }

    /**
     * A separate overload because the AppCompat AlertDialog is a different class from the
     * framework one.
     */
    public static void answer(androidx.appcompat.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Picks an option of the latest framework AlertDialog's list. */
    public static void choose(String option) {
        AlertDialog dialog = alert();
        // The option must equal an item's text exactly for indexOf to find it.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(option));
        idle();
    }

    /** The shown AppCompat alert with this message. */
    public static androidx.appcompat.app.AlertDialog compatAlert(String message) {
        // isShowing skips dialogs that were shown earlier and since dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()
                    && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()))
                return (androidx.appcompat.app.AlertDialog) dialog;
        // null when no shown AppCompat alert has this message.
        return null;
    }

    /** The text of the message dialog the screen shows (ConnectActivity's "message_dialog_tag"). */
    public static String message(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog_tag");
        return dialog.getArguments().getString("message_dialog_key");
    }

    /** The dialog fragment the screen shows under the tag's string, once posted work has run. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, int tag) {
        // Pending fragment transactions are run first; otherwise the fragment may not be found
        // yet.
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
    }
}
