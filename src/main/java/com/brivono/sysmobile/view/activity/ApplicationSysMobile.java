/*
 * Holds app-wide session state that activities read and write through this shared Application
 * object: the current order, a list of picked items, a route, a receipt printer, and a few indices
 * and flags. The current order is kept in a field and also saved as JSON in private shared
 * preferences, so getPedido can rebuild it when the field is empty. Registration keys come from
 * SalesClient and are stored in the same preferences file. On start it installs itself as the
 * default handler for uncaught exceptions, which hands the crash to the EnviaLog screen.
 */
package com.brivono.sysmobile.view.activity;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.text.TextFormat;
import app.data.dao.AppPreferences;
import app.cache.model.DeviceInfo;
import app.cache.model.TagGroups;
import app.pedido.model.ReceiptPrinter2;
import app.orders.PrinterConnection;
import app.util.ContextUtils;
import app.printer.sdk.service.DialogHelper;
import app.sales.SalesClient;
import app.model.Order;

import androidx.work.Configuration;

import com.google.gson.Gson;
import com.brivono.sysmobile.R;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSysMobile extends Application implements Thread.UncaughtExceptionHandler, Configuration.Provider
{
	public Order pedido;
	public List<Object> items;
	public TagGroups rota;
	public ReceiptPrinter2 printer;
	public int selectedIndex;
	public String key;
	public boolean enabled;
	public int pedidoIndex;

	public void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}

	public void setRota(TagGroups rota)
	{
		this.rota = rota;
	}

	public void setPrinter(ReceiptPrinter2 printer)
	{
		this.printer = printer;
	}

	/**
	 * Creates the list on first use, so items stays null until something is added; hasItems treats
	 * null and empty the same.
	 */
	public void addItem(Object item)
	{
		if (this.items == null)
			this.items = new ArrayList<>();

		this.items.add(item);
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setPedidoIndex(int pedidoIndex)
	{
		this.pedidoIndex = pedidoIndex;
	}

	public boolean hasItems()
	{
		return this.items != null && !this.items.isEmpty();
	}

	public boolean hasKey()
	{
		return this.key != null && !this.key.isEmpty();
	}

	/**
	 * After this, hasItems returns false and both indices are -1, meaning nothing is selected.
	 */
	public void clear()
	{
		this.items = null;
		pedidoIndex = -1;
		selectedIndex = -1;
	}

	/**
	 * Generic devices are rejected with a toast. For other devices, a new ReceiptPrinter2 is built
	 * only when none exists or its settings differ from the device, after the printer service is
	 * started with a fresh PrinterConnection's handlers. Dpp devices always get a new printer.
	 */
	public void connectPrinter()
	{
		DeviceInfo device = AppPreferences.getDevice(this);

		if (device.isGeneric())
		{
			ContextUtils.showToast(this, "Dispositivo desconhecido!");
			return;
		}

		String deviceInfo = TextFormat.appendTwoTexts(new StringBuilder(), device.model, "!\n");

		try
		{
			if (device.isOther())
			{
				if (printer == null || !printer.settings.equals(device))
				{
					PrinterConnection printerConnection = new PrinterConnection(this, null, null);
					DialogHelper.initService(0, this, printerConnection.messageHandler, printerConnection.scanHandler);

					printer = new ReceiptPrinter2(this, device);
				}
			}
			else if (device.isDpp())
			{
				printer = new ReceiptPrinter2(this, device);
			}

		}
		catch (Exception ex)
		{
			ContextUtils.showToast(this, "Erro ao conectar a impressora " + deviceInfo + ex.getMessage());
			Log.e("ApplicationSysMobile", ex.getMessage(), ex);
		}
		finally
		{
			// Runs on success and failure alike and closes whichever printer is held, new or
			// reused; a failure here gets its own toast.
			try
			{
				if (printer != null) printer.close();
			}
			catch (Exception ex)
			{
				ContextUtils.showToast(this, "Erro ao desconectar a impressora " + deviceInfo + ex.getMessage());
				Log.e("ApplicationSysMobile", ex.getMessage(), ex);
			}
		}
	}

	public List<Object> getItems() { return items; }
	public String getKey() { return key; }
	public int getSelectedIndex() { return selectedIndex; }
	public TagGroups getRota() { return rota; }
	public ReceiptPrinter2 getPrinter() { return printer; }
	public int getPedidoIndex() { return pedidoIndex; }
	public boolean isEnabled() { return enabled; }


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Uncaught crashes open EnviaLog so the log can be sent
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * NEW_TASK is required to start an activity from the application context, and CLEAR_TASK drops
	 * the crashed activities. The exit then stops the failed process.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		e.printStackTrace();
		Intent intent = new Intent(this, EnviaLog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		System.exit(1);
	}

	// WorkManager é iniciado sob demanda com a configuração padrão
	@Override
	public Configuration getWorkManagerConfiguration()
	{
		return new Configuration.Builder().build();
	}

	/**
	 * Writes the order's Gson JSON under key_pedido with apply, which saves in the background, so
	 * the field is the value callers see first.
	 */
	public void setPedido(Order pedido)
	{
		this.pedido = pedido;

		Context context = getApplicationContext();
		Gson gson = new Gson();

		String pedidoJson = gson.toJson(pedido);
		SharedPreferences sharePrefPessoa = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
		sharePrefPessoa.edit().putString(context.getString(R.string.key_pedido), pedidoJson).apply();
	}

	public Order getPedido()
	{
		// The saved JSON is read only when the field is empty, for example after the process
		// restarted and the Application fields were lost.
		if (pedido == null)
		{
			Context context = getApplicationContext();
			SharedPreferences sharePrefPessoa = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
			String pedidoJson = sharePrefPessoa.getString(context.getString(R.string.key_pedido), "");
			pedido = new Gson().fromJson(pedidoJson, Order.class);
		}

		return pedido;
	}

	/**
	 * Returns at once if a key is already stored. Otherwise it requests a new registration with
	 * empty arguments and saves it under key_chave; a null or empty answer throws and nothing is
	 * saved.
	 */
	public void generateKey() throws Exception
	{
		String key = AppPreferences.getKey(this);
		if (!key.isEmpty())
			return;

		key = new SalesClient(AppPreferences.getConnectionConfig(this)).getRegistro("", "");
		if (key == null || key.isEmpty())
			throw new Exception(getString(R.string.chave_registro_invalida));

		getSharedPreferences(getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
				.putString(getString(R.string.key_chave), key).apply();
	}

	/**
	 * The parameter is reused: the given sub-key is sent along with the stored main key, and the
	 * server's answer replaces it before it is saved under key_sub_chave.
	 */
	public void saveSubKey(String key) throws Exception
	{
		key = new SalesClient(AppPreferences.getConnectionConfig(this)).getRegistro(AppPreferences.getKey(this), key);
		if (key == null || key.isEmpty())
			throw new Exception(getString(R.string.chave_registro_invalida));

		getSharedPreferences(getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
				.putString(getString(R.string.key_sub_chave), key).apply();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
}
