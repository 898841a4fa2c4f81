/*
 * Lets callers send text or raw bytes to a printer over Bluetooth by delegating to one static
 * BluetoothManager that every instance shares. The constructor replaces that manager and installs
 * a device listener that posts each found device's name and address to uiHandler. connect cancels
 * a pending discovery when needed, stops any existing link and starts a new one. write encodes
 * text and hands the bytes to sendCommand, which writes them through the manager only in state 3
 * and otherwise shows a toast.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.printer.sdk.service.BluetoothManager;
import app.printer.sdk.service.DeviceInfo;
import app.printer.sdk.service.DialogHelper;
import app.printer.sdk.service.MessageSink;

import java.io.UnsupportedEncodingException;

public class BluetoothPrinterService extends DialogHelper implements MessageSink
{
	/**
	 * Static, so constructing another service replaces the manager that every instance's getState,
	 * setState and sendCommand use.
	 */
	public static BluetoothManager manager;
	public Context context;
	public Handler handler;
	public Handler uiHandler;

	public BluetoothPrinterService(Context context, Handler h, Handler uiHandler)
	{
		this.context = context;
		this.handler = h;
		this.uiHandler = uiHandler;

		manager = new BluetoothManager(this.context, this.handler);

		// A non-null device is posted as a DeviceInfo with what 1 and moves the state to 7; a null
		// device posts what 8 with no payload and leaves the state unchanged.
		manager.deviceListener = new BluetoothManager.DeviceListener()
		{
			public void onDeviceResult(BluetoothDevice device)
			{
				if (device != null)
				{
					DeviceInfo info = new DeviceInfo();
					info.deviceName = device.getName();
					info.deviceAddress = device.getAddress();

					Message msg = new Message();
					msg.what = 1;
					msg.obj = info;
					BluetoothPrinterService.this.uiHandler.sendMessage(msg);

					setState(7);
				}
				else
				{
					Message msg = new Message();
					msg.what = 8;
					BluetoothPrinterService.this.uiHandler.sendMessage(msg);
				}
			}
		};
	}

	@Override
	public boolean connect(String selectedAddress)
	{
		// Stop a pending discovery before connecting
		if (manager.getState() == 7 && DialogHelper.printer.getState() == 7)
		{
			// This runs only when both the manager and the shared DialogHelper.printer report 7;
			// setState also goes to the same manager, so the manager ends in state 8 either way.
			manager.context.unregisterReceiver(manager.receiver);
			manager.adapter.cancelDiscovery();
			manager.setState(8);
			setState(8);
		}

		// State 2 refuses the request with false; state 3 is stopped first, so a new connect
		// replaces the current link.
		if (manager.getState() == 2)
			return false;

		if (manager.getState() == 3)
			manager.stop();

		manager.connect(selectedAddress); // Attempt to connect to the device

		return true;
	}

	@Override
	public boolean write(String data)
	{
		byte[] content;
		try
		{
			// If the GBK charset is unsupported, the platform default charset is used instead, so
			// the bytes sent may differ.
			content = data.getBytes("GBK");
		}
		catch (UnsupportedEncodingException uee)
		{
			content = data.getBytes();
		}
		return sendCommand(content);
	}

	@Override
	public int getState()
	{
		return manager.getState();
	}

	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	public void setState(int state)
	{
		manager.setState(state);
	}

	@Override
	public boolean sendCommand(byte[] content)
	{
		// Check that we're actually connected before trying anything
		if (getState() != 3)
		{
			Context ctx = context;
			String name = ctx.getPackageName();
			Resources res = ctx.getResources();
			// The toast text is looked up by the resource name "str_lose" at runtime; if no such
			// string exists, getIdentifier returns 0 and getString throws
			// Resources.NotFoundException.
			int resId = res.getIdentifier("str_lose", "string", name);
			String msg = res.getString(resId);
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Get the message bytes and tell the BluetoothService to write
		manager.write(content);
		return true;
	}
}
