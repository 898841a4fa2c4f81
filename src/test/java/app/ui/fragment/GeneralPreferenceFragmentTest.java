/*
 * Exercises the general settings fragment opened as row 0 of the settings screen. Switches and
 * fields are clicked or typed, then read back through AppPreferences or the preferences file, so
 * each check covers both the screen and the value the app reads. Tests that need the admin-only
 * rows call app.setEnabled(true) before opening, because the rows are checked right after opening;
 * the one test without it checks that they are absent. Other tests seed local records for
 * deletion, feed a picked backup through a fake content resolver cursor, and check dependent
 * questions and module-specific rows.
 */
package app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.data.dao.AppPreferences;
import app.data.dao.ClientDao;
import app.data.dao.ProductDao;
import app.model.Address;
import app.model.Client;
import app.model.Product;
import app.testutil.Dialogs;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceFragmentTest {

    final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    @Test
    public void savesTheSettingsTheAppReads() {
        app.setEnabled(true);
        GeneralPreferenceFragment screen = SettingsScreens.openRow(0);

        // Each click flips a switch from its default. Going by the asserts below, the copy-order
        // question starts on, so one click leaves it off while the others end up on.
        screen.printOrderAskPref.performClick();
        screen.shareAskPref.performClick();
        screen.copyOrderAskPref.performClick();
        screen.receiveInputPref.performClick();
        screen.receiveAskPref.performClick();
        screen.financePreviewPref.performClick();
        // The limit is typed as text but read back as the int 40, and the summary is rebuilt with
        // the unit added.
        SettingsScreens.type(screen.queryLimitPref, "40");
        // Entry 2 of the module list is stored as the module name asserted below.
        SettingsScreens.choose(screen.modulesPref, 2);
        SettingsScreens.type(screen.findPreference(app.getString(R.string.key_senha_usuario)), "4321");

        assertTrue(AppPreferences.isAskPrintOrder(app));
        assertTrue(AppPreferences.isAskShare(app));
        assertFalse(AppPreferences.isAskCopyOrder(app));
        assertTrue(AppPreferences.isReceiveEntryEnabled(app));
        assertTrue(AppPreferences.isAskReceive(app));
        assertTrue(AppPreferences.isFinancialPreviewEnabled(app));
        assertEquals(40, AppPreferences.getQueryLimit(app));
        assertEquals("40 registros", screen.queryLimitPref.getSummary());
        assertEquals("Vendas", AppPreferences.getModuleList(app));
        // The password is read directly from the named preferences file under its key, without
        // going through an AppPreferences getter.
        assertEquals("4321", app.getSharedPreferences(app.getString(R.string.persistencia_auto), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.key_senha_usuario), null));
    }

    @Test
    public void adminDeletesTheLocalRecords() {
        app.setEnabled(true);
        // One client and one product are inserted first, so the zero counts below show that the
        // deletion actually ran.
        new ClientDao(app).insert(new Client(2, "PADARIA", "ANA LIMA", "", "", "", "",
                new Address("AVENIDA BRASIL", "200", "CENTRO", "LAVRAS", "MG", "", ""), null, "", 'A'));
        new ProductDao(app).insert(new Product(501, "CAFE TORRADO 500G", "MERCEARIA", "UN", "", "", "", 0, 12.5, 0, 0, 0, 10, 40, 'P'));
        GeneralPreferenceFragment screen = SettingsScreens.openRow(0);

        // Clicking the row opens a confirmation dialog; the records are deleted only after it is
        // answered with the positive button.
        Dialogs.answer(SettingsScreens.click(screen.deleteRecordsPref), DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, new ClientDao(app).count());
        assertEquals(0, new ProductDao(app).count());
        assertEquals("Registros excluídos com sucesso!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offersToRestoreABackupPickedByItsDocumentId() {
        // The content resolver answers this document Uri with a one-row cursor holding a display
        // name. That name is what the fragment checks, and the one given here leads to the restore
        // question rather than the incompatible-file message.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/1234");
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][] {{"sysmobile.db"}});
        shadowOf(app.getContentResolver()).setCursor(picked, name);
        GeneralPreferenceFragment screen = SettingsScreens.openRow(0);

        // Calls the result handler directly with request code 49 and the picked Uri as its data,
        // as if the file picker had returned.
        screen.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(picked));

        // the restore question, not "Arquivo incompatível!"
        assertTrue(screen.dialog != null && screen.dialog.isShowing());
    }

    @Test
    public void clearsTheSearchHistory() {
        // Clearing removes the stored list entirely, so it reads back as null rather than empty,
        // and the row is disabled.
        AppPreferences.saveClientHistory(app, new ArrayList<>(Arrays.asList("ANA")));
        GeneralPreferenceFragment screen = SettingsScreens.openRow(0);

        screen.searchHistoryPref.performClick();

        assertNull(AppPreferences.getClientSearchHistory(app));
        assertFalse(screen.searchHistoryPref.isEnabled());
    }

    @Test
    public void onlyAdminModeOffersModuleCostAndRecordDeletion() {
        GeneralPreferenceFragment screen = SettingsScreens.openRow(0);

        // Without setEnabled(true) these three rows are removed, while the query limit row remains
        // for a non-admin user.
        assertNull(screen.findPreference(app.getString(R.string.key_lista_modulos)));
        assertNull(screen.findPreference(app.getString(R.string.key_visualizar_custo)));
        assertNull(screen.findPreference(app.getString(R.string.key_excluir_registros)));
        assertNotNull(screen.findPreference(app.getString(R.string.key_limite_consulta)));
    }

    @Test
    public void moduleChoiceHidesTheOtherModulesOptions() {
        app.setEnabled(true);
        GeneralPreferenceFragment screen = SettingsScreens.openRow(0);
        String share = app.getString(R.string.key_perguntar_se_compartilhar), send = app.getString(R.string.key_enviar_recebimento);

        // Module entry 1 hides the share question and shows the receipt-sending row; entry 2 does
        // the reverse.
        SettingsScreens.choose(screen.modulesPref, 1);
        assertNull(screen.findPreference(share));
        assertNotNull(screen.findPreference(send));

        SettingsScreens.choose(screen.modulesPref, 2);
        assertNotNull(screen.findPreference(share));
        assertNull(screen.findPreference(send));
    }

    @Test
    public void turningOffAQuestionTurnsOffTheOneThatDependsOnIt() {
        GeneralPreferenceFragment screen = SettingsScreens.openRow(0);
        // Both parent questions and their dependents are turned on first, then only the parents
        // are turned off; the dependents' stored values must follow to false.
        screen.printOrderAskPref.performClick();
        screen.printOrderAsk2Pref.performClick();
        screen.receiveInputPref.performClick();
        screen.receiveAskPref.performClick();

        screen.printOrderAskPref.performClick();
        screen.receiveInputPref.performClick();

        assertFalse(AppPreferences.isAskPrintOrder2(app));
        assertFalse(AppPreferences.isAskReceive(app));
    }
}
