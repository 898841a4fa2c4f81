/*
 * Shared base for screens that run background work behind a progress display, show message dialogs
 * and snackbars, and start activities. Before work starts it may first check for a valid
 * registration key and, if none exists, run key generation and open the registration screen
 * instead. `executeTask` picks a receipt printer from the stored device type and may defer the
 * task until a printer connection calls back. `checkBluetooth` and `onActivityResult` together ask
 * the user to enable Bluetooth and then resume the stored buffer callback.
 */
package app.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import app.orders.PrinterConnection;
import app.orders.ReceivableService;
import app.data.dao.AppPreferences;
import app.activity.ConnectActivity;
import app.ui.dialog.MessageDialog;
import app.cache.store.BufferControl;
import app.cache.model.DeviceInfo;
import app.pedido.model.ReceiptPrinter2;
import app.sales.ColaboradorException;

import app.util.ContextUtils;
import app.printer.sdk.service.DialogHelper;

import com.google.android.material.snackbar.Snackbar;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Registro;

import app.exception.PrinterException;
import app.exception.SyncException;
import app.task.Task;
import app.task.TaskCallback;
import app.util.ProgressTask;

import java.io.IOException;
import java.io.Serializable;

public class BaseFragment extends Fragment implements Serializable {

	/**
	 * Stored by `checkBluetooth` and read when request 10 returns; it is not cleared afterwards.
	 */
	public BufferControl bluetoothCallback;
	/**
	 * When true, `startTaskForResult` and `executeTaskById` check registration first;
	 * `executeTask` clears it and `checkConnectionAndSync` sets it.
	 */
	public boolean checkOnStart = true;
	/**
	 * The most recently started task; every starting method overwrites it, and `onDestroy` cancels
	 * it.
	 */
	public ProgressTask task;
	/**
	 * Created by `checkConnectionAndSync` and used by `SyncCallback` on the background thread.
	 */
	public ReceivableService syncManager;


	public BaseFragment() {
		super();
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			// Only a running task is cancelled, with interruption, and its progress display is
			// dismissed along with it.
			if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
				task.cancel(true);
				task.dismissProgress();
			}
		}

		super.onDestroy();
	}

	public void showConnectionError() {
		// `getView()` must not be null here, so call this only while the fragment's view exists.
		Snackbar snackbar = Snackbar.make(this.getView(), R.string.erro_conexao_indisponivel, Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			}
		});

		snackbar.show();
	}

	public Task startRegistration() {
		// A null result means registration is not needed and the caller should run its own work.
		if(AppPreferences.hasValidKey(getActivity())) {
			return null;
		} else {
			try {
				// Throws `SyncException` when no connection is configured; then no new task is
				// built and the message is shown.
				AppPreferences.checkConnectionConfigured(getActivity());
				task = new ProgressTask(getActivity(), new BaseFragment.RegistrationCallback(), getString(R.string
						.solicitando_registro), getString(R.string.app_name));
				task.execute(new Void[0]);
			} catch (SyncException e) {
				showMessageDialog(e.getMessage(), null);
			}

			// In the `SyncException` case this returns whatever task was stored before, which may
			// be null.
			return task;
		}
	}

	public final void showMessageDialog(String mensagem, MessageDialog.DismissListener ouvinte) {
		Bundle args = new Bundle();
		args.putString("message_dialog_key", mensagem);
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(args);
		dialog.listener = ouvinte;
		dialog.show(this.getParentFragmentManager(), "message_dialog_tag");
	}

	public void startIntent(Intent intent) {
		// Scene transitions need API 21 or later; older versions start the activity plainly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
			ContextCompat.startActivity(getActivity(), intent, options.toBundle());
		} else {
			startActivity(intent);
		}
	}

	public void showMessage(int mensagem) {
		showMessageDialog(this.getResources().getString(mensagem), null);
	}

	public void executeTask(TaskCallback callback, String mensagem) throws PrinterException, IOException {
		// Clearing this means later `startTaskForResult` or `executeTaskById` calls skip the
		// registration check.
		this.checkOnStart = false;
		this.task = new ProgressTask(this.getActivity(), callback, mensagem, getString(R.string.app_name));
		ApplicationSysMobile app = (ApplicationSysMobile)this.getActivity().getApplication();
		DeviceInfo aparelho = AppPreferences.getDevice(this.getActivity());

		// A generic device has no supported printer, so nothing runs and the caller gets a
		// `PrinterException`.
		if(aparelho.isGeneric()) {
			throw new PrinterException();
		}

		if(aparelho.isDpp()) {
			ReceiptPrinter2 impressora = new ReceiptPrinter2(this.getActivity(), aparelho);
			app.setPrinter(impressora);
		} else {
			if(aparelho.isOther()) {
				if(app.getPrinter() == null) {
					// The task is executed only when the connection invokes this callback, and any
					// failure is shown in a dialog.
					PrinterConnection printerConnection = new PrinterConnection(this.getActivity(), () -> {
								try {
									task.execute(new Void[0]);
								} catch (Exception e) {
									showMessageDialog(e.getMessage(), null);
								}
							}, null);
					DialogHelper.initService(0, getActivity(), printerConnection.messageHandler, printerConnection.scanHandler);
					ReceiptPrinter2 impressora = new ReceiptPrinter2(this.getActivity(), aparelho);
					app.setPrinter(impressora);
					// Returning here keeps the task from starting before the connection callback
					// runs it.
					return;
				}
			}
		}

		// Reached for DPP devices, for "other" devices that already have a printer, and for any
		// remaining type.
		this.task.execute(new Void[0]);
	}

	public boolean isSyncing() {
		// The host activity must be a `ConnectActivity`, or this cast fails.
		return ((ConnectActivity)this.getActivity()).isSyncing();
	}

	public void checkConnectionAndSync() {
		boolean conectado = ContextUtils.isOnline(this.getActivity());
		boolean enviaRecibo = AppPreferences.isSendReceipt(this.getActivity());

		if(conectado && enviaRecibo) {
			try {
				this.syncManager = new ReceivableService(this.getActivity());
				// If this check throws, the sync is skipped without any message.
				AppPreferences.checkConnectionConfigured(this.getActivity());
				this.checkOnStart = true;
				this.startTaskForResult(new BaseFragment.SyncCallback(), null);
			} catch (SyncException e) {
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 10 is the request code used by `checkBluetooth`.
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

		// A null default adapter means the device has no Bluetooth.
		if(adaptador == null) {
			showMessage(R.string.dispositivo_sem_bluetooh);
		} else if (!adaptador.isEnabled()) {
			Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			// The user's answer arrives in `onActivityResult`, which then calls `flush` or `reset`
			// on the stored callback.
			startActivityForResult(intent, 10);
		} else {
			callback.flush();
		}
	}

	public void executeTaskById(TaskCallback callback, int idProgressBar) {

		// If registration took over, the requested work is dropped rather than queued.
		if(checkOnStart && startRegistration() != null) {
			return;
		}

		task = new ProgressTask(this, callback, idProgressBar, getString(R.string.app_name));
		task.execute(new Void[0]);
	}

	public Task startTaskForResult(TaskCallback callback, String mensagem) {

		if(checkOnStart) {
			Task registro = startRegistration();

			if(registro != null) {
				return registro;
			}
		}

		task = new ProgressTask(getActivity(), callback, mensagem, getString(R.string.app_name));
		task.execute(new Void[0]);
		return task;
	}


	/**
	 * Generates the key in the background, then opens `Registro` on success or shows the error.
	 */
	public class RegistrationCallback implements TaskCallback {

		@Override
		public void onTaskResult(Exception e) {
			if(e != null) {
				showMessageDialog(e.getMessage(), null);
			} else {
				startIntent(new Intent(getActivity(), Registro.class));
			}
		}

		@Override
		public void runInBackground() throws Exception {
			ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
			app.generateKey();
		}
	}


	/**
	 * Sends pending data through `syncManager`; its result is ignored.
	 */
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
