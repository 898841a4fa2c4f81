package com.brivono.sysmobile.view.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.data.dao.ClientDao;
import app.data.dao.InstallmentDao;
import app.data.dao.ReceivableDao;
import app.model.Address;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.printer.EscPosPrinter;
import app.printer.sdk.service.BluetoothManager;
import app.task.TaskCallback;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.dialog.ParcelPaymentDialog;

import com.brivono.sysmobile.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

/** Debts in SQLite, the company and salesperson settings and a paired DPP-350 printer, as the receivable screens find them. */
final class Debts {

    final Application app = RuntimeEnvironment.getApplication();
    final PipedInputStream printed = new PipedInputStream(1 << 16);

    // JOSE PEREIRA owes 5001/1 (10 days late) and 5001/2 (due in 20 days); ANA LIMA 5002/1 (5 days late, 30 of 80 left);
    // CARLOS ROCHA, in another city, 5004/1 (3 days late). Interest 0.5% a day.
    Debts() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.getSharedPreferences(app.getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_razao), "COMERCIAL EXEMPLO LTDA")
                .putString(app.getString(R.string.key_cnpj), "12.345.678/0001-90")
                .putInt(app.getString(R.string.key_id_colaborador), 1)
                .putString(app.getString(R.string.key_nome_colaborador), "JOAO DA SILVA")
                .putFloat(app.getString(R.string.key_juros), 0.5f)
                .putFloat(app.getString(R.string.key_desconto), 10)
                .putString(app.getString(R.string.key_name_device), "DPP-350")
                .putString(app.getString(R.string.key_address_device), "00:11:22:33:44:55").apply();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device.createRfcommSocketToServiceRecord(BluetoothManager.SPP)).setOutputStream(new PipedOutputStream(printed));

        debt(client(1, "JOSE PEREIRA", "RUA DAS FLORES", "CENTRO", "LAVRAS"), 5001,
                new Installment(5001, 1, 150, 150, day(-10), "BOLETO", 'A'), new Installment(5001, 2, 150, 150, day(20), "BOLETO", 'A'));
        debt(client(2, "ANA LIMA", "AVENIDA BRASIL", "CENTRO", "LAVRAS"), 5002, new Installment(5002, 1, 80, 30, day(-5), "CHEQUE", 'A'));
        debt(client(4, "CARLOS ROCHA", "RUA XV DE NOVEMBRO", "VILA NOVA", "PERDOES"), 5004, new Installment(5004, 1, 100, 100, day(-3), "BOLETO", 'A'));
    }

    static Date day(int fromToday) {
        Calendar today = Calendar.getInstance();
        return new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + fromToday).getTime();
    }

    Client client(int code, String name, String street, String neighborhood, String city) {
        Client client = new Client(code, "", name, "", "", "", "", new Address(street, "1", neighborhood, city, "MG", "", ""), null, "", 'A');
        new ClientDao(app).insert(client);
        return client;
    }

    void debt(Client client, int code, Installment... installments) {
        new ReceivableDao(app).insert(new Debito(code, client, null, 'A'));
        for (Installment installment : installments)
            new InstallmentDao(app).insert(installment);
    }

    // what the screen would have run in the background had the device been registered
    static void run(TaskCallback callback) {
        Exception error = null;
        try {
            callback.runInBackground();
        } catch (Exception e) {
            error = e;
        }
        callback.onTaskResult(error);
        ShadowLooper.idleMainLooper();
    }

    // fills the payment dialog shown under `tag`, taps Receber and confirms
    void pay(FragmentManager manager, int tag, String cash, String cheque, String discount) {
        ShadowLooper.idleMainLooper();
        DialogFragment payment = (DialogFragment) manager.findFragmentByTag(app.getString(tag));
        View view = payment.getView();
        ((EditText) view.findViewById(R.id.edit_valor_dinheiro)).setText(cash);
        ((EditText) view.findViewById(R.id.edit_valor_cheque)).setText(cheque);
        ((EditText) view.findViewById(R.id.edit_valor_desconto)).setText(discount);
        view.findViewById(R.id.button_receber).performClick();
        answer(payment instanceof ClientPaymentDialog ? ((ClientPaymentDialog) payment).dialog : ((ParcelPaymentDialog) payment).dialog,
                AlertDialog.BUTTON_POSITIVE);
    }

    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    String printedText() throws IOException {
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        return new String(bytes, EscPosPrinter.CHARSET);
    }
}
