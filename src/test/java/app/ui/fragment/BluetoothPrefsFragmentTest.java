package app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.data.dao.AppPreferences;
import app.testutil.Prefs;
import app.testutil.Printer;
import app.testutil.Rows;
import app.testutil.Screens;
import app.testutil.Tasks;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaImpressora;
import com.brivono.sysmobile.view.activity.Preferencia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrefsFragmentTest {

    final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        Tasks.inline();
        Prefs.manual().company().put(R.string.key_nome_colaborador, "JOAO DA SILVA").save();
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void choosesAPrinterAndPrintsATestOnIt() throws IOException {
        Prefs.manual().printer("DPP-250", "00:11:22:33:44:00").save();
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:01", "MPT-II")));
        BluetoothDevice found = device("00:11:22:33:44:02", "DPP-350");
        ActivityController<Preferencia> settings = SettingsScreens.start();
        BluetoothPrefsFragment screen = SettingsScreens.openRow(settings.get(), 2);
        assertEquals("DPP-250", screen.devicePref.getTitle());
        assertEquals("00:11:22:33:44:00", screen.devicePref.getSummary());

        // "Localizar impressora" opens the printer list: paired devices, then those found by the search
        screen.listDevicesPref.performClick();
        Intent started = Screens.started(settings.get(), ListaImpressora.class);
        ListaImpressora list = Robolectric.buildActivity(ListaImpressora.class, started).setup().get();
        assertEquals("MPT-II", Rows.text(list.findViewById(R.id.recycler_view_pareados), 0, R.id.text_titulo_sincronizar));
        list.fab.performClick();
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Tasks.idle();
        assertEquals(View.VISIBLE, list.layoutNaoPareados.getVisibility());
        assertEquals("DPP-350", Rows.text(list.recyclerView, 0, R.id.text_titulo_sincronizar));

        Rows.tap(list.recyclerView, 0);
        assertTrue(list.isFinishing());
        assertEquals("DPP-350", AppPreferences.getDevice(app).model);
        assertEquals("00:11:22:33:44:02", AppPreferences.getDevice(app).serial);
        settings.pause().resume();
        assertEquals("DPP-350", screen.devicePref.getTitle());
        assertEquals("00:11:22:33:44:02", screen.devicePref.getSummary());

        // the test print goes to the chosen printer (Robolectric keeps one socket for all devices: take a fresh one)
        Printer printed = new Printer(found);
        screen.printPref.performClick();
        Tasks.idle();
        String text = printed.text();
        assertTrue(text, text.contains("COMERCIAL EXEMPLO LTDA") && text.contains("12.345.678/0001-90")
                && text.contains("JOAO DA SILVA") && text.contains("MODULO DO APP: \u001b!\u0000\u001ba\u0000Vendas e cobran"));
        assertEquals("Impressão realizada com sucesso!", dialogMessage());
    }

    @Test
    public void searchBroadcastsBeforeTheSearchAreShown() {
        ListaImpressora list = Robolectric.buildActivity(ListaImpressora.class).setup().get();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:02", "DPP-350")));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Tasks.idle();
        assertEquals("DPP-350", Rows.text(list.recyclerView, 0, R.id.text_titulo_sincronizar));
    }

    @Test
    public void bluetoothOffIsTurnedOnBeforeTheList() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<Preferencia> settings = SettingsScreens.start();
        BluetoothPrefsFragment screen = SettingsScreens.openRow(settings.get(), 2);

        screen.listDevicesPref.performClick();
        Intent request = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(settings.get()).receiveResult(request, Activity.RESULT_OK, null);
        Tasks.idle();

        Screens.started(settings.get(), ListaImpressora.class);
    }

    @Test
    public void testPrintWithoutPrinterAsksToChooseOne() {
        BluetoothPrefsFragment screen = SettingsScreens.openRow(2);

        screen.printPref.performClick();
        Tasks.idle();

        assertEquals("Localize e selecione uma impressora primeiro!", dialogMessage());
    }
}
