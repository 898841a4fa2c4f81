/*
 * Sends text or raw bytes to a printer through a WifiConnection on a fixed port. connect starts
 * the connection and sets the local state to 3 as soon as connection.connect returns. sendCommand
 * refuses with a toast unless the state is 3. Payloads of up to 100 bytes are written at once, and
 * larger ones go out in 100-byte chunks, each waiting on the inherited bufferFull flag.
 */
package app.wifi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.printer.sdk.service.DialogHelper;
import app.printer.sdk.service.MessageSink;
import app.printer.sdk.service.WifiConnection;

import java.io.UnsupportedEncodingException;

public class WifiPrinterService extends DialogHelper implements MessageSink
{
	public int port = 10000;
	public WifiConnection connection = null;
	/**
	 * Starts at 0; only connect changes it, and only to 3.
	 */
	public int state = 0;
	public Context context;
	public Handler handler;

	public WifiPrinterService(Context context, Handler h, Handler uiHandler)
	{
		this.context = context;
		this.handler = h;
		this.connection = new WifiConnection(this.handler);
	}

	@Override
	public boolean connect(String selectedAddress)
	{
		connection.connect(selectedAddress, port);
		Log.i("WifiService", "setState:" + 3);
		state = 3;
		return true;
	}

	@Override
	public boolean write(String data)
	{
		byte[] content;
		try
		{
			// Same GBK encoding with a default-charset fallback as the Bluetooth service.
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
		return state;
	}

	@Override
	public boolean sendCommand(byte[] data)
	{
		if (getState() != 3)
		{
			Context ctx = context;
			Toast.makeText(ctx, "connection lost", Toast.LENGTH_SHORT).show();
			return false;
		}

		// For example, 250 bytes take the chunked path with i = 0, 100 and 200, sending chunks of
		// 100, 100 and 50 bytes.
		if (data.length <= 100)
		{
			connection.write(data);
		}
		else
		{
			// Send in chunks of 100 bytes, waiting while the buffer is busy
			for (int i = 0; i < data.length; i += 100)
			{
				if (bufferFull)
				{
					Log.i("BUFFER", "BUFFER FULL");
					// Polls up to 500 times with a 1 ms sleep between polls; if the buffer is
					// still full afterwards, the chunk is sent anyway. An interrupt is printed and
					// polling goes on.
					for (int attempts = 0; attempts < 500; attempts++)
					{
						if (!bufferFull)
						{
							Log.i("BUFFER", "BUFFER NULL" + (attempts + 1));
							break;
						}
						try
						{
							Thread.sleep(1);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				byte[] d = new byte[100];
				// The last chunk is shortened to the remaining bytes so arraycopy does not read
				// past the end.
				if ((data.length - i) < 100)
					d = new byte[data.length - i];

				System.arraycopy(data, i, d, 0, d.length);
				connection.write(d);
			}
		}

		return true;
	}
}
