package app.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.Preferencia;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the settings screens as a user does: opens Preferencia, taps list rows, fills the preference dialogs. */
public class SettingsScreens {

    public static ActivityController<Preferencia> start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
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
        tap(shown(activity).getView().findViewById(R.id.recycler_view), row);
        return (T) shown(activity);
    }

    public static Fragment shown(Preferencia activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout);
    }

    /** A finger's tap on a list row. */
    public static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an EditTextPreference, types the text in its dialog and confirms. */
    public static void type(Preference preference, String text) {
        AlertDialog dialog = click(preference);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a ListPreference and picks the item at that position. */
    public static void choose(Preference preference, int position) {
        AlertDialog dialog = click(preference);
        shadowOf(dialog.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog click(Preference preference) {
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
