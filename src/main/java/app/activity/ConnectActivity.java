/*
 * Base activity that tracks background synchronisation, asks for Bluetooth, prepares the receipt
 * printer and launches ProgressTask jobs for registration or for sending pending receipts. In
 * onCreate a LiveData observer on WorkManager jobs keeps the syncing flag current, and isSyncing
 * and notifySyncing read it. syncOrRegister goes through startRegistration while autoSync is true.
 * It falls back to a plain ProgressTask when the device already has a valid key. startSync clears
 * autoSync and may hold back execution until a printer connects. The current task is kept in
 * syncTask so onDestroy can cancel it; RegistroCallback and SyncCallback are the background jobs
 * those tasks run.
 */
package app.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.transition.Explode;
import android.transition.Fade;
import android.view.View;

import androidx.lifecycle.LiveData;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data.dao.AppPreferences;
import app.orders.ReceivableService;
import app.cache.store.BufferControl;
import app.pedido.model.ReceiptPrinter2;
import app.cache.model.DeviceInfo;
import app.orders.PrinterConnection;
import app.sales.ColaboradorException;
import app.ui.dialog.MessageDialog;
import app.util.ContextUtils;
import app.printer.sdk.service.DialogHelper;

import com.google.android.material.snackbar.Snackbar;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Preferencia;
import com.brivono.sysmobile.view.activity.Registro;

import app.exception.PrinterException;
import app.exception.SyncException;
import app.task.Task;
import app.task.TaskCallback;
import app.util.ProgressTask;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Atividade comum para as atividades que conectam a uma impressora e sincronizam com o servidor.
 */
public class ConnectActivity extends AppCompatActivity implements Serializable {

    /**
     * When true, syncOrRegister tries registration before syncing; startSync sets it false and
     * sendPendingReceipts sets it true.
     */
    public boolean autoSync = true;

    /**
     * Rewritten by the WorkManager observer from onCreate on every emission; it stays false until
     * the first emission arrives.
     */
    public boolean syncing;

    /**
     * Kept so that onActivityResult can answer the Bluetooth enable request that checkBluetooth
     * started.
     */
    public BufferControl btListener;

    /**
     * Must be assigned before a SyncCallback runs, because its background step calls sendPending
     * on it; sendPendingReceipts creates it.
     */
    public ReceivableService syncHelper;

    /**
     * Holds the latest ProgressTask started here. Each start method replaces it, and onDestroy
     * cancels it while it is running.
     */
    public ProgressTask syncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window transitions exist only from Lollipop on; they pair with the scene transition
        // animation used in startActivityCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(new Explode());
            getWindow().setReturnTransition(new Fade());
        }

        super.onCreate(savedInstanceState);

        // Jobs are looked up by tag, with the app name string as the tag, so only work enqueued
        // under that tag affects the syncing flag.
        WorkManager workManager = WorkManager.getInstance(this);
        String uniqueWorkName = getString(R.string.app_name);
        LiveData<List<WorkInfo>> workInfos = workManager.getWorkInfosByTagLiveData(uniqueWorkName);

        workInfos.observe(this, list -> {

            // Reset on every emission so that a finished or emptied job list clears the flag; for
            // example, states SUCCEEDED and RUNNING leave it true, while SUCCEEDED and FAILED
            // leave it false.
            syncing = false;

            if (list == null || list.isEmpty()) return;

            // Há sincronismo em andamento enquanto algum trabalho não estiver finalizado
            for (WorkInfo info : list) {

                if (!info.getState().isFinished()) {
                    syncing = true;
                    break;
                }

            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a running task is cancelled; a pending or finished one is left alone. cancel(true)
        // allows the worker thread to be interrupted.
        if (syncTask != null && syncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            syncTask.cancel(true);
            syncTask.dismissProgress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Resposta da solicitação para ativar o Bluetooth
        if (requestCode == 10) {
            // Request code 10 matches the one passed by checkBluetooth; with no stored listener
            // the result is ignored.
            if (btListener == null) return;
            // Only RESULT_OK means the user turned Bluetooth on; a cancel or any other result
            // resets the listener.
            if (resultCode == Activity.RESULT_OK) {
                btListener.flush();
            } else {
                btListener.reset();
            }
        }
    }

    /**
     * Notifica o usuário se o sincronismo estiver em execução.
     *
     * @return verdadeiro se o sincronismo estiver em execução
     */
    public boolean isSyncing() {
        // Always shows the toast while syncing; notifySyncing(false) checks without notifying.
        return notifySyncing(true);
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    /**
     * Has three outcomes. With no adapter it shows a message and resets the listener. With the
     * adapter off it opens the system enable request, answered in onActivityResult. With the
     * adapter on it flushes at once. A null listener makes the call a no-op and keeps the earlier
     * one.
     */
    public void checkBluetooth(BufferControl btListener) {

        if (btListener == null) {
            return;
        }

        this.btListener = btListener;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            showMessageRes(R.string.dispositivo_sem_bluetooh);
            btListener.reset();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(turnBTon, 10);
        } else {
            btListener.flush();
        }

    }

    public void sendPendingReceipts() {

        // Both internet access and the send-receipt preference are required; otherwise nothing
        // happens.
        final boolean hasInternet = ContextUtils.isOnline(this);
        final boolean sendReceipt = AppPreferences.isSendReceipt(this);

        if (hasInternet && sendReceipt) {
            try {

                // Throws SyncException when the connection is not configured; the catch below then
                // ends the method without sending anything or telling the user.
                AppPreferences.checkConnectionConfigured(this);

                syncHelper = new ReceivableService(this);
                // Forcing autoSync makes syncOrRegister try registration first, so a device
                // without a valid key registers instead of sending.
                autoSync = true;
                syncOrRegister(new SyncCallback(), null);

            } catch (SyncException ignored) {
            }
        }

    }

    /**
     * Shows the text in a MessageDialog with no dismiss listener; no progress indicator is
     * involved.
     */
    public void showProgress(String errorMessage) {
        showMessageDialog(errorMessage, null);
    }

    public void showMessageRes(int messageResId) {
        String errorMessage = getString(messageResId);
        showMessageDialog(errorMessage, null);
    }

    public void showMessageWithCallback(String errorMessage, MessageDialog.DismissListener dismissListener) {
        showMessageDialog(errorMessage, dismissListener);
    }

    /**
     * Being final, this method is the one path every message takes; subclasses can only change the
     * wrappers above. The text goes into the fragment arguments, which the framework keeps across
     * recreation, and the listener is set directly on the dialog field.
     */
    public final void showMessageDialog(String errorMessage, MessageDialog.DismissListener dismissListener) {

        Bundle messageBundle = new Bundle();
        messageBundle.putString("message_dialog_key", errorMessage);

        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setArguments(messageBundle);
        messageDialog.listener = dismissListener;
        messageDialog.show(this.getSupportFragmentManager(),
                "message_dialog_tag");

    }

    /**
     * The OK action opens the system Wi-Fi settings screen.
     */
    public void showWifiSnackbar(View v) {

        Snackbar snackbar = Snackbar.make(v, R.string.erro_conexao_indisponivel, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

        });
        snackbar.show();

    }

    public void startActivityCompat(Intent newActivity) {

        // Usa a animação de transição de cena quando disponível
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ContextCompat.startActivity(this, newActivity, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(newActivity);
        }

    }

    /**
     * Notifica o usuário de que o sincronismo em segundo plano está em andamento.
     *
     * @return verdadeiro se a sincronização em segundo plano estiver em andamento.
     */
    public boolean notifySyncing(boolean showToast) {

        // The toast appears only when both syncing and showToast are true; the method returns
        // syncing either way.
        if (syncing && showToast) {
            ContextUtils.showToast(getApplicationContext(),
                    R.string.sincronizando);
        }

        return syncing;
    }

    public Task startRegistration() {

        // Só irá registrar se ainda não foi feito
        if (AppPreferences.hasValidKey(this)) {
            return null;
        }

        // If the connection check throws SyncException, the user sees its message and is sent to
        // Preferencia instead of starting registration.
        try {

            AppPreferences.checkConnectionConfigured(this);

            RegistroCallback registroCallback = new RegistroCallback();
            String incializacaoDoRegistro = this.getString(R.string.solicitando_registro);

            syncTask = new ProgressTask(this, registroCallback,
                    incializacaoDoRegistro, getString(R.string.app_name));

            syncTask.execute();

        } catch (SyncException e) {
            ContextUtils.showToast(this, e.getMessage());
            startActivityCompat(new Intent(this, Preferencia.class));
        }

        // Returns syncTask on every path past the key check. When the configuration check failed,
        // this is whatever the field held before, possibly null, and a null result lets
        // syncOrRegister start its own sync.
        return syncTask;
    }

    public void startSyncSimple(TaskCallback syncCallback, String syncMessage)
            throws PrinterException, IOException {
        startSync(syncCallback, syncMessage, null);
    }

    public void startSync(TaskCallback syncCallback, String syncMessage,
                          PrinterConnection.DisconnectListener disconnect) throws PrinterException, IOException {

        autoSync = false;
        // Created before the device check so that the ConnectListener below can run it later
        // through this field.
        syncTask = new ProgressTask(this, syncCallback, syncMessage, getString(R.string.app_name));

        final ApplicationSysMobile aplicacao = (ApplicationSysMobile) getApplication();
        DeviceInfo info = AppPreferences.getDevice(this);

        // Generic devices are refused with PrinterException before any task runs.
        if (info.isGeneric()) {
            throw new PrinterException();
        } else if (info.isDpp()) {

            // DPP devices get a ReceiptPrinter2 set on the application, and the task runs at once
            // at the end of the method.
            final ReceiptPrinter2 receiptPrinter = new ReceiptPrinter2(this, info);
            aplicacao.setPrinter(receiptPrinter);

        } else if (info.isOther() && aplicacao.getPrinter() == null) {

            // Conecta à impressora antes de iniciar o sincronismo
            final PrinterConnection connection = new PrinterConnection(this, new PrinterConnection.ConnectListener() {
                @Override
                public void onConnected() {
                    try {
                        // Reads the syncTask field when the connection arrives, so it runs
                        // whatever task the field holds at that moment; any exception is shown in
                        // the message dialog.
                        syncTask.execute();
                    } catch (Exception e) {
                        showProgress(e.getMessage());
                    }
                }
            }, disconnect);

            DialogHelper.initService(0, this, connection.messageHandler,
                    connection.scanHandler);

            final ReceiptPrinter2 receiptPrinter = new ReceiptPrinter2(this, info);
            aplicacao.setPrinter(receiptPrinter);

            // Returns without executing, so the task starts only from onConnected. Other devices
            // that already have a printer skip this branch and run at once.
            return;
        }

        syncTask.execute();

    }

    /**
     * Inicia a sincronização com o servidor Web.
     *
     * @param syncCallback o método a ser chamado pela execução do sincronismo.
     * @param syncMessage  a mensagem a ser mostrada para o usuário.
     */
    public Task syncOrRegister(TaskCallback syncCallback, String syncMessage) {

        // While autoSync is true, a device without a valid key registers instead of syncing;
        // startRegistration returns null when the key is valid, which lets the sync below run.
        if (autoSync) {
            Task task = startRegistration();
            if (task != null) {
                return task;
            }
        }

        syncTask = new ProgressTask(this, syncCallback, syncMessage, getString(R.string.app_name));
        syncTask.execute();

        return syncTask;
    }

    /**
     * Background job for registration, which generates the key through the application. On success
     * it opens Registro. A ColaboradorException shows the IP/port error toast and opens
     * Preferencia, and any other error goes to the message dialog.
     */
    public class RegistroCallback implements TaskCallback {

        @Override
        public void runInBackground() throws Exception {
            ApplicationSysMobile application = (ApplicationSysMobile) getApplication();
            application.generateKey();
        }

        @Override
        public void onTaskResult(Exception exception) {
            if (exception == null) {

                startActivityCompat(new Intent(ConnectActivity.this, Registro.class));

            } else if (exception instanceof ColaboradorException) {

                ContextUtils.showToast(getBaseContext(),
                        R.string.erro_ip_porta);
                startActivityCompat(new Intent(ConnectActivity.this, Preferencia.class));

            } else {
                showProgress(exception.getMessage());
            }
        }
    }

    /**
     * Background job that sends pending data through syncHelper; its result handler does nothing,
     * so success and failure both pass without notice.
     */
    public class SyncCallback implements TaskCallback {

        @Override
        public void runInBackground() throws ColaboradorException, SyncException {
            syncHelper.sendPending();
        }

        @Override
        public void onTaskResult(Exception exception) {

        }

    }

}
