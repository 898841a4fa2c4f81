package com.brivono.sysmobile.view.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.dao.ClientDao;
import app.data.dao.DatabaseHelper;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Address;
import app.model.Client;
import app.model.PaymentMethod;
import app.model.Product;
import app.printer.EscPosPrinter;
import app.printer.sdk.service.BluetoothManager;
import app.ui.fragment.ClientesFragment;

import com.brivono.sysmobile.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

/** Local data an order needs (client, products, payment forms, salesperson) and the order screens' test steps. */
public class OrderFixture {

    public final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    public final Client client = new Client(2, "PADARIA", "ANA LIMA", "", "", "", "ana@exemplo.com",
            new Address("AVENIDA BRASIL", "200", "CENTRO", "LAVRAS", "MG", "", "37200-100"), null, "", 'A');
    public final Client bar = new Client(3, "BAR DO ZE", "JOSE SANTOS", "", "", "", "",
            new Address("RUA SAO JOAO", "35", "JARDIM GLORIA", "LAVRAS", "MG", "", ""), null, "", 'A');
    // warning limit 5%, authorised maximum 8%; weight 5 kg
    public final Product rice = new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "TIO JOAO", "MERCEARIA", "ARZ5", "PCT", 5, 25.90, 27.50, 19, 5, 8, 120, 'A');
    public final Product coffee = new Product(13, "CAFE TORRADO 500G", "BEBIDAS", "PILAO", "MERCEARIA", "CAF5", "PCT", 0.5, 17.90, 18.90, 13.20, 3, 5, 0, 'A');

    public OrderFixture() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a fresh WorkManager: no background sync left running by an earlier test
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        new ClientDao(app).insert(client);
        new ProductDao(app).insert(rice);
        new ProductDao(app).insert(coffee);
        new PaymentMethodDao(app).insert(new PaymentMethod(1, "A VISTA", 1));
        new PaymentMethodDao(app).insert(new PaymentMethod(2, "BOLETO 30 DIAS", 2));
        manual().edit()
                .putString(app.getString(R.string.key_razao), "COMERCIAL EXEMPLO LTDA")
                .putString(app.getString(R.string.key_cnpj), "12.345.678/0001-90")
                .putInt(app.getString(R.string.key_id_colaborador), 1)
                .putString(app.getString(R.string.key_nome_colaborador), "JOAO DA SILVA")
                .putInt(app.getString(R.string.key_id_ultimo_pedido), 30).commit();
    }

    /** Searches clients by name; the search waits for the licence check, so its task is then run as it would be. */
    public void findClient(ClientesFragment clients, String name) {
        clients.editPesquisa.setText(name);
        clients.imagePesquisar.performClick();
        idle();
        clients.runInBackground();
        clients.onTaskResult(null);
        idle();
    }

    public SharedPreferences manual() {
        return app.getSharedPreferences(app.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
    }

    public void setting(int key, boolean value) {
        app.getSharedPreferences(app.getString(R.string.persistencia_auto), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(key), value).commit();
    }

    /** First row of a query on the app's SQLite database, columns joined by "|"; null when there is none. */
    public String row(String sql) {
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            if (!c.moveToFirst())
                return null;
            StringBuilder s = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++)
                s.append('|').append(c.getString(i));
            return s.toString();
        }
    }

    /** A paired DPP printer with a new socket; the app's bytes are read back from the returned stream. */
    public PipedInputStream printer() throws IOException {
        ShadowBluetoothDevice.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PipedInputStream printed = new PipedInputStream(1 << 16);
        shadowOf(device.createRfcommSocketToServiceRecord(BluetoothManager.SPP)).setOutputStream(new PipedOutputStream(printed));
        manual().edit().putString(app.getString(R.string.key_name_device), "DPP-350")
                .putString(app.getString(R.string.key_address_device), device.getAddress()).commit();
        return printed;
    }

    /** An app that takes shared text, so the share chooser can start. */
    public void shareTarget() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(mail, filter);
    }

    /** The text the app shared through the chooser it started last. */
    public static String shared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    public static String text(PipedInputStream printed) throws IOException {
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        return new String(bytes, EscPosPrinter.CHARSET);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The shown AppCompat alert with this message. */
    public static androidx.appcompat.app.AlertDialog compatAlert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()
                    && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()))
                return (androidx.appcompat.app.AlertDialog) dialog;
        return null;
    }

    /** Answers the latest framework AlertDialog with the given button and runs what it posted. */
    public static void answer(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    public static void choose(String option) {
        AlertDialog dialog = alert();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].equals(option))
                shadowOf(dialog).clickOnItem(i);
        idle();
    }

    /** The text of the message dialog the screen shows. */
    public static String message(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog_tag");
        return dialog.getArguments().getString("message_dialog_key");
    }

    public static <T extends DialogFragment> T dialog(FragmentActivity activity, int tag) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
    }
}
