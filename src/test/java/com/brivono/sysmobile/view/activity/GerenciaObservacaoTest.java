/*
 * Drives the observation screen from end to end under Robolectric. A client found in the shared
 * fixture's list is opened through its row menu. The observation fragment's date and text are then
 * set or checked, and saving is verified against the local SQLite row. The first test goes on to
 * run the sync worker and reads the row back from the test server, so it needs the server rule and
 * checks that the local status changes after the send.
 */
package com.brivono.sysmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.data.dao.ObservationDao;
import app.model.Observation;
import app.testutil.Db;
import app.testutil.Dialogs;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.fragment.ClientesFragment;
import app.ui.fragment.ObservationFragment;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

/** A client's observation: written or edited from the client list, stored pending, sent by the sync. */
@RunWith(RobolectricTestRunner.class)
public class GerenciaObservacaoTest {

    /**
     * The rule gives each test a server to query, and the sync test reads the sent row back
     * through it.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The fixture owns the application, the sample clients and the list screen; app is taken from
     * it so both refer to the same instance.
     */
    final ClientFixture fx = new ClientFixture();
    final ApplicationSysMobile app = fx.app;

    // "Observação" on the list's row; the observation screen it starts
    GerenciaObservacao openFromList(ClientesFragment list, int row) {
        // The row menu has to be opened before an entry can be chosen; choosing it starts the
        // observation activity, whose intent is captured below.
        list.onItemClick(null, row);
        Dialogs.choose("Observação");
        // the client crosses to the other screen as a copy, as between activities on a device
        Parcel parcel = Parcel.obtain();
        shadowOf(list.getActivity()).getNextStartedActivity().writeToParcel(parcel, 0);
        // The parcel is rewound to position zero before reading; otherwise createFromParcel would
        // start reading at the end of the data just written.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The list screen is paused as it would be when another activity comes to the front; the
        // first test resumes it later to see the refreshed row.
        fx.listScreen.pause();
        return Screens.open(GerenciaObservacao.class, intent);
    }

    static ObservationFragment observation(GerenciaObservacao screen) {
        // The fragment is found by the tag held in a string resource, so this returns null until
        // the screen has added it.
        return (ObservationFragment) screen.getSupportFragmentManager().findFragmentByTag(screen.getString(R.string.fragment_observacao));
    }

    @Test
    public void writesAnObservationThatTheSyncSends() throws Exception {
        fx.localClients();
        ClientesFragment list = fx.list(fx.start());
        fx.search(list, 0, "ANA");
        GerenciaObservacao screen = openFromList(list, 0);

        ObservationFragment fragment = observation(screen);
        // DatePicker months count from zero, so 5 is the sixth month; the GregorianCalendar built
        // below uses the same zero-based month, which is why the stored millis match.
        fragment.datePicker.updateDate(2024, 5, 20);
        fragment.observationField.setText("LIGAR ANTES DE IR");
        Screens.clickMenuItem(screen, R.id.menu_salvar);

        long date = new GregorianCalendar(2024, 5, 20).getTimeInMillis();
        // The local row joins millis, text and status with bars; P is the status expected straight
        // after saving, before any send.
        assertEquals(date + "|LIGAR ANTES DE IR|P", Db.row("SELECT obs_data || '|' || obs_texto || '|' || obs_status FROM observacao WHERE obs_cliente = 2"));
        assertEquals("Observação registrada!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Resuming the list is what reloads the client's observation into the adapter's first
        // item.
        fx.listScreen.resume();
        assertEquals("LIGAR ANTES DE IR", list.clientes.get(0).observation.note);

        // "Enviar" in the sync screen
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(TrabalhoSincronizacao.class)
                .setInputData(new Data.Builder().putInt("acao_intent_service", 654).build()).build());
        // Idling lets the enqueued worker run before the server table is queried.
        Tasks.idle();
        // The server stores the value as a date, so the millis sent come back in ISO form, where
        // the zero-based month 5 shows as 06.
        assertEquals("2024-06-20|LIGAR ANTES DE IR", server.server.value(
                "SELECT CAST(OBS_DATA AS VARCHAR) || '|' || OBS_TEXTO FROM OBSERVACOES WHERE OBS_CLIENTE = 2"));
        // After the send, the local status changes from P to E.
        assertEquals("E", Db.row("SELECT obs_status FROM observacao WHERE obs_cliente = 2"));
    }

    @Test
    public void editsTheClientsObservation() {
        fx.localClients();
        // Client 1 gets an observation beforehand with the expired code, so the screen must load
        // it and saving must replace it.
        new ObservationDao(app).insert(new Observation(1, new GregorianCalendar(2024, 1, 1).getTime(), "ENTREGAR PELA MANHA",
                Observation.ObservationCodes.expiredCode));
        ClientesFragment list = fx.list(fx.start());
        fx.search(list, 0, "PEREIRA");
        GerenciaObservacao screen = openFromList(list, 0);

        ObservationFragment fragment = observation(screen);
        assertEquals("ENTREGAR PELA MANHA", fragment.observationField.getText().toString());
        // getMonth is zero-based as well, so the calendar's month index 1 reads back as 1.
        assertEquals("2024/1/1", fragment.datePicker.getYear() + "/" + fragment.datePicker.getMonth() + "/" + fragment.datePicker.getDayOfMonth());
        fragment.observationField.setText("ENTREGAR A TARDE");
        shadowOf(screen).clickMenuItem(R.id.menu_salvar);

        // A count of 1 shows that the edit replaced the existing row instead of adding a second
        // one, and the status goes back to P.
        assertEquals("1|ENTREGAR A TARDE|P", Db.row("SELECT COUNT(*) || '|' || obs_texto || '|' || obs_status FROM observacao"));
    }
}
