package app.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.testutil.Dialogs;
import app.testutil.Rows;
import app.testutil.Tasks;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.Preferencia;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the settings screens as a user does: opens Preferencia, taps list rows, fills the preference dialogs. */
public class SettingsScreens {

    public static ActivityController<Preferencia> start() {
        Tasks.workManager();
        return Robolectric.buildActivity(Preferencia.class).setup();
    }

    public static Preferencia open() {
        return start().get();
    }

    /** Opens Preferencia and taps the settings row (0 Geral, 1 Rede, 2 Bluetooth). */
    public static <T extends Fragment> T openRow(int row) {
        return openRow(open(), row);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T openRow(Preferencia activity, int row) {
        Rows.tap(shown(activity).getView().findViewById(R.id.recycler_view), row);
        return (T) shown(activity);
    }

    public static Fragment shown(Preferencia activity) {
        Tasks.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout);
    }

    /** Clicks an EditTextPreference, types the text in its dialog and confirms. */
    public static void type(Preference preference, String text) {
        AlertDialog dialog = click(preference);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        Dialogs.answer(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Clicks a ListPreference and picks the item at that position. */
    public static void choose(Preference preference, int position) {
        AlertDialog dialog = click(preference);
        shadowOf(dialog.getListView()).performItemClick(position);
        Tasks.idle();
    }

    public static AlertDialog click(Preference preference) {
        preference.performClick();
        Tasks.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
