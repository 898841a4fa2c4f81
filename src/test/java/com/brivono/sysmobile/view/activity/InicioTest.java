/*
 * Tests the start screen: the splash gives way to the login layout once the database exists, and
 * the password typed decides what follows. The helpers share one sequence. start waits for the
 * login layout, login types, clicks and idles, and message idles before reading the dialog, so
 * each check sees the state after the queued work has run. Some tests save preferences before
 * start, and the screen finds them when the login is attempted.
 */
package com.brivono.sysmobile.view.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.testutil.Prefs;
import app.testutil.Screens;
import app.testutil.Tasks;

import com.brivono.sysmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash and the password login (no server set: a login that passes asks for the server address). */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * The Robolectric application, used for the database path and for resource strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The text of the message dialog (ConnectActivity.showMessageDialog) on show, or null. */
    static String message(FragmentActivity activity) {
        // Idling first lets a dialog added through a posted fragment transaction be present before
        // the lookup.
        Tasks.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog_tag");
        // A dialog that was dismissed and one that was never shown both return null, so tests can
        // check that no message appeared.
        if (dialog == null || !dialog.getDialog().isShowing()) return null;
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static Inicio start() throws InterruptedException {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        // The login layout becomes visible only after the splash work finishes; waiting on it
        // keeps tests from acting on a half-started screen.
        Tasks.waitFor(() -> inicio.loginLayout.getVisibility() == View.VISIBLE);
        return inicio;
    }

    static void login(Inicio inicio, String senha) {
        inicio.senhaEdit.setText(senha);
        inicio.entrarButton.performClick();
        // Idling lets whatever the click posts, a dialog or the next activity, settle before the
        // test looks.
        Tasks.idle();
    }

    @Test
    public void splashCreatesDatabaseAndShowsLogin() throws Exception {
        Inicio inicio = start();

        assertEquals(View.GONE, inicio.logoLayout.getVisibility());
        // The file is opened read-only so the check cannot change the database the app created.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("sysmobile.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // 4 is the schema version the screen's database must have reached after the splash.
        assertEquals(4, db.getVersion());
        db.close();
    }

    @Test
    public void todaysDateLogsInAsAdministratorAndAsksForTheServer() throws Exception {
        Inicio inicio = start();

        // The current day and month as four digits is a password that passes; it sets the
        // administrator flag on the application.
        login(inicio, new SimpleDateFormat("ddMM").format(new Date()));

        assertTrue(((ApplicationSysMobile) inicio.getApplication()).isEnabled());
        assertNull(message(inicio));
        // Because no server is set, the passing login shows this toast and opens the settings.
        assertEquals("Configure o endereço e a porta do servidor!", ShadowToast.getTextOfLatestToast());
        Screens.started(inicio, Preferencia.class);
    }

    @Test
    public void savedPasswordLogsInAsUser() throws Exception {
        // The user password is saved before start so the screen finds it at login.
        Prefs.auto().put(R.string.key_senha_usuario, "4321").save();
        Inicio inicio = start();
        ((ApplicationSysMobile) inicio.getApplication()).setEnabled(true);

        login(inicio, "4321");

        // The flag was set to true before this login and is now cleared, so a user login turns
        // administrator mode off.
        assertFalse(((ApplicationSysMobile) inicio.getApplication()).isEnabled());
        assertNull(message(inicio));
        Screens.started(inicio, Preferencia.class);
    }

    @Test
    public void emptyOrWrongPasswordShowsError() throws Exception {
        Inicio inicio = start();

        // An empty password and a wrong one must give the same error; the dialog is dismissed each
        // round so the next lookup does not find the old one still showing.
        for (String senha : new String[] {"", "1234x"}) {
            login(inicio, senha);
            assertEquals(context.getString(R.string.erro_senha_invalida), message(inicio));
            ((DialogFragment) inicio.getSupportFragmentManager().findFragmentByTag("message_dialog_tag")).dismiss();
        }
        // No activity was started in either attempt.
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    @Test
    public void savedTechnicianPasswordOpensSettings() throws Exception {
        // Once a technician password is saved, admin no longer passes but the saved password does.
        Prefs.auto().put(R.string.key_senha_tecnico, "9876").save();
        Inicio inicio = start();

        login(inicio, "admin");
        assertEquals(context.getString(R.string.erro_senha_invalida), message(inicio));
        ((DialogFragment) inicio.getSupportFragmentManager().findFragmentByTag("message_dialog_tag")).dismiss();
        login(inicio, "9876");
        Screens.started(inicio, Preferencia.class);
    }

    @Test
    public void adminOpensSettings() throws Exception {
        Inicio inicio = start();

        // With no technician password saved, admin opens the settings and no error dialog is
        // shown.
        login(inicio, "admin");

        Screens.started(inicio, Preferencia.class);
        assertNull(message(inicio));
    }
}
