package app.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import b.h.e.a_2;

import app.orders.PrinterConnection;
import app.orders.ReceivableService;
import app.data.dao.AppPreferences;
import app.activity.ConnectActivity;
import app.ui.dialog.MessageDialog;
import app.cache.store.BufferControl;
import app.cache.model.DeviceInfo;
import app.pedido.model.ReceiptPrinter2;
import app.sales.ColaboradorException;

import common.util.ContextUtils;
import common.util.DialogHelper;

import com.google.android.material.snackbar.Snackbar;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Registro;

import core.error.PrinterException;
import core.error.SyncException;
import core.task.Task;
import core.task.TaskCallback;
import core.progress.ProgressTask;

import java.io.IOException;
import java.io.Serializable;

public class BaseFragment extends Fragment implements Serializable {

	public BufferControl bluetoothCallback;
	public boolean checkOnStart = true;
	public ProgressTask task;
	public ReceivableService syncManager;


	public BaseFragment() {
		super();
	}

	@Override
	public void M() {
		if (task != null) {
			if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
				task.cancel(true);
				task.dismissProgress();
			}
		}

		F = true;
	}

	public void showConnectionError() {
		Snackbar snackbar = Snackbar.a(this.H, R.string.erro_conexao_indisponivel, 0);
		snackbar.a(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a(new Intent("android.settings.WIFI_SETTINGS"));
			}
		});

		snackbar.j();
	}

	public Task startRegistration() {
		if(AppPreferences.hasValidKey(n())) {
			return null;
		} else {
			try {
				AppPreferences.checkConnectionConfigured(n());
				task = new ProgressTask(n(), new BaseFragment.RegistrationCallback(), d(R.string
						.solicitando_registro), d(R.string.app_name));
				task.execute(new Void[0]);
			} catch (SyncException e) {
				showMessageDialog(e.getMessage(), null);
			}

			return task;
		}
	}

	public final void showMessageDialog(String mensagem, MessageDialog.DismissListener ouvinte) {
		Bundle args = new Bundle();
		args.putString("message_dialog_key", mensagem);
		MessageDialog dialog = new MessageDialog();
		dialog.e(args);
		dialog.dismissListener = ouvinte;
		dialog.a(this.s_2, "message_dialog_tag");
	}

	public void startIntent(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			b.h.d.b_2 options = b.h.d.b_2.a(n());
			a_2.a(n(), intent, options.a());
		} else {
			a(intent);
		}
	}

	public void showMessage(int mensagem) {
		showMessageDialog(this.y().getString(mensagem), null);
	}

	public void executeTask(TaskCallback callback, String mensagem) throws PrinterException, IOException {
		this.checkOnStart = false;
		this.task = new ProgressTask(this.n(), callback, mensagem, d(R.string.app_name));
		ApplicationSysMobile app = (ApplicationSysMobile)this.n().getApplication();
		DeviceInfo aparelho = AppPreferences.getDevice(this.n());

		if(aparelho.isGeneric()) {
			throw new PrinterException();
		}

		if(aparelho.isDpp()) {
			ReceiptPrinter2 impressora = new ReceiptPrinter2(this.n(), aparelho);
			app.setPrinter(impressora);
		} else {
			if(aparelho.isOther()) {
				if(app.getPrinter() == null) {
					PrinterConnection printerConnection = new PrinterConnection(this.n(), () -> {
								try {
									task.execute(new Void[0]);
								} catch (Exception e) {
									showMessageDialog(e.getMessage(), null);
								}
							}, null);
					DialogHelper.connect(0, n(), printerConnection.messageHandler, printerConnection.scanHandler);
					ReceiptPrinter2 impressora = new ReceiptPrinter2(this.n(), aparelho);
					app.setPrinter(impressora);
					return;
				}
			}
		}

		this.task.execute(new Void[0]);
	}

	public boolean isActivityReady() {
		return ((ConnectActivity)this.n()).isSyncing();
	}

	public void checkConnectionAndSync() {
		boolean conectado = ContextUtils.isConnected(this.n());
		boolean enviaRecibo = AppPreferences.isSendReceipt(this.n());

		if(conectado && enviaRecibo) {
			try {
				this.syncManager = new ReceivableService(this.n());
				AppPreferences.checkConnectionConfigured(this.n());
				this.checkOnStart = true;
				this.startTaskForResult(new BaseFragment.SyncCallback(), null);
			} catch (SyncException e) {
			}
		}
	}

	@Override
	public void a(int requestCode, int resultCode, Intent data) {

		if(requestCode == 10) {
			if(bluetoothCallback == null) {
				return;
			}

			if(resultCode == Activity.RESULT_OK) {
				bluetoothCallback.flush();
			} else {
				bluetoothCallback.reset();
			}
		}
	}

	public void checkBluetooth(BufferControl callback) {

		if(callback == null) {
			return;
		}

		bluetoothCallback = callback;
		BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();

		if(adaptador == null) {
			showMessage(R.string.dispositivo_sem_bluetooh);
		} else if (!adaptador.isEnabled()) {
			Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			a(intent, 10);
		} else {
			callback.flush();
		}
	}

	public void executeTaskById(TaskCallback callback, int idProgressBar) {

		if(checkOnStart && startRegistration() != null) {
			return;
		}

		task = new ProgressTask(this, callback, idProgressBar, d(R.string.app_name));
		task.execute(new Void[0]);
	}

	public Task startTaskForResult(TaskCallback callback, String mensagem) {

		if(checkOnStart) {
			Task registro = startRegistration();

			if(registro != null) {
				return registro;
			}
		}

		task = new ProgressTask(n(), callback, mensagem, d(R.string.app_name));
		task.execute(new Void[0]);
		return task;
	}


	public class RegistrationCallback implements TaskCallback {

		@Override
		public void onTaskResult(Exception e) {
			if(e != null) {
				showMessageDialog(e.getMessage(), null);
			} else {
				startIntent(new Intent(n(), Registro.class));
			}
		}

		@Override
		public void runInBackground() throws Exception {
			ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();
			app.requestRegistration();
		}
	}


	public class SyncCallback implements TaskCallback {

		@Override
		public void onTaskResult(Exception exception) {
		}

		@Override
		public void runInBackground() throws ColaboradorException, SyncException {
			syncManager.sendPending();
		}
	}
}
