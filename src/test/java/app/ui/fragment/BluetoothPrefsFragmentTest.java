package app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.dao.AppPreferences;
import app.printer.EscPosPrinter;
import app.util.PrintDevice;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaImpressora;
import com.brivono.sysmobile.view.activity.Preferencia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrefsFragmentTest {

    final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final SharedPreferences manual = app.getSharedPreferences(app.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        manual.edit().putString(app.getString(R.string.key_razao), "COMERCIAL EXEMPLO LTDA")
                .putString(app.getString(R.string.key_cnpj), "12.345.678/0001-90")
                .putString(app.getString(R.string.key_nome_colaborador), "JOAO DA SILVA").commit();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    String rowTitle(RecyclerView list, int position) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.text_titulo_sincronizar)).getText().toString();
    }

    String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void choosesAPrinterAndPrintsATestOnIt() throws IOException {
        manual.edit().putString(app.getString(R.string.key_name_device), "DPP-250")
                .putString(app.getString(R.string.key_address_device), "00:11:22:33:44:00").commit();
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:01", "MPT-II")));
        BluetoothDevice found = device("00:11:22:33:44:02", "DPP-350");
        ActivityController<Preferencia> settings = SettingsScreens.start();
        BluetoothPrefsFragment screen = SettingsScreens.openRow(settings.get(), 2);
        assertEquals("DPP-250", screen.devicePref.getTitle());
        assertEquals("00:11:22:33:44:00", screen.devicePref.getSummary());

        // "Localizar impressora" opens the printer list: paired devices, then those found by the search
        screen.listDevicesPref.performClick();
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ListaImpressora.class.getName(), started.getComponent().getClassName());
        ListaImpressora list = Robolectric.buildActivity(ListaImpressora.class, started).setup().get();
        assertEquals("MPT-II", rowTitle(list.findViewById(R.id.recycler_view_pareados), 0));
        list.fab.performClick();
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.layoutNaoPareados.getVisibility());
        assertEquals("DPP-350", rowTitle(list.recyclerView, 0));

        SettingsScreens.tap(list.recyclerView, 0);
        assertTrue(list.isFinishing());
        assertEquals("DPP-350", AppPreferences.getDevice(app).model);
        assertEquals("00:11:22:33:44:02", AppPreferences.getDevice(app).serial);
        settings.pause().resume();
        assertEquals("DPP-350", screen.devicePref.getTitle());
        assertEquals("00:11:22:33:44:02", screen.devicePref.getSummary());

        // the test print goes to the chosen printer (Robolectric keeps one socket for all devices: take a fresh one)
        ShadowBluetoothDevice.reset();
        PipedInputStream printed = new PipedInputStream(1 << 16);
        shadowOf(found.createRfcommSocketToServiceRecord(PrintDevice.SPP)).setOutputStream(new PipedOutputStream(printed));
        screen.printPref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        String text = new String(bytes, EscPosPrinter.CHARSET);
        assertTrue(text, text.contains("COMERCIAL EXEMPLO LTDA") && text.contains("12.345.678/0001-90")
                && text.contains("JOAO DA SILVA") && text.contains("MODULO DO APP: \u001b!\u0000\u001ba\u0000Vendas e cobran"));
        assertEquals("Impressão realizada com sucesso!", dialogMessage());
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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ListaImpressora.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testPrintWithoutPrinterAsksToChooseOne() {
        BluetoothPrefsFragment screen = SettingsScreens.openRow(2);

        screen.printPref.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Localize e selecione uma impressora primeiro!", dialogMessage());
    }
}
