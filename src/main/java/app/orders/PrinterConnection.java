/*
 * Turns connection-state and status messages from the printer service into toasts and into calls
 * on the connect and disconnect listeners. Both Handlers use the no-argument constructor, so they
 * bind to the Looper of the thread that creates this object, and that thread must have one.
 */
package app.orders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.util.ContextUtils;
import app.printer.sdk.service.DialogHelper;

public class PrinterConnection
{
	public ConnectListener connectListener;
	public interface ConnectListener
	{
		void onConnected();
	}
	
	public DisconnectListener disconnectListener;
	public interface DisconnectListener
	{
		void onConnectionLost();
	}
	
	public Context context;
	
	public PrinterConnection(Context context, ConnectListener connectListener, DisconnectListener disconnectListener)
	{
		this.context = context;
		this.connectListener = connectListener;
		this.disconnectListener = disconnectListener;
	}
	
	@SuppressLint("HandlerLeak")
	public final Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				// Mudança no estado da conexão.
				case 1:
					// arg1 carries the connection state, as the toasts show: 6 connected, 2
					// connecting, 5 failed, 4 lost. Other values are ignored.
					switch (message.arg1)
					{
						case 6:
						{
							// On connect, the fixed command is sent to the printer before the
							// toast and the listener call.
							DialogHelper.printer.sendCommand(new byte[]{0x1B,'+'});
							
							ContextUtils.showToast(context, "Conectado com sucesso!");
							
							if(connectListener != null)
							{
								connectListener.onConnected();
							}
							
							break;
						}
						case 2:
							ContextUtils.showToast(context, "Conectando...");
							break;
						case 5:
							ContextUtils.showToast(context, "Falha na conexão!");
							
							// Both a failed attempt and a lost connection notify
							// disconnectListener. Either listener may be null.
							if(disconnectListener != null)
							{
								disconnectListener.onConnectionLost();
							}
							
							break;
						case 4:
							ContextUtils.showToast(context, "Perdeu a conexão!");
							
							if(disconnectListener != null)
							{
								disconnectListener.onConnectionLost();
							}
							
							break;
						default:
							break;
					}
					break;
					
				// Estado informado pela impressora no primeiro byte.
				case 2:
					byte[] readBuff = (byte[])message.obj;
					
					switch (readBuff[0])
					{
						case 1:
							break;
						case 8:
							ContextUtils.showToast(context, "ESTADO:Sem papel");
							break;
						case 2:
							ContextUtils.showToast(context, "ESTADO:Baixo poder");
							break;
						case 4:
							ContextUtils.showToast(context, "ESTADO:Temperatura alta");
							break;
						case 17:
							// bufferFull is a static flag on DialogHelper, cleared by status 17
							// and set by status 19.
							DialogHelper.bufferFull = false;
							ContextUtils.showToast(context, "ESTADO:Buffer nulo");
							break;
						case 19:
							DialogHelper.bufferFull = true;
							ContextUtils.showToast(context, "ESTADO:Buffer cheio");
							break;

						default:
							// Other status bytes are read as text, with arg1 as the byte count.
							String readMessage = new String(readBuff, 0, message.arg1);
							if (readMessage.contains("800"))
							{

							}
							else if (readMessage.contains("580"))
							{

							}
							break;
					}
					break;
				default:
					break;
			}
			super.handleMessage(message);
		}
	};
	
	@SuppressLint("HandlerLeak")
	public final Handler scanHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				case 0:
					break;
				case 8:
					ContextUtils.showToast(context, "A digitalização está concluída");
					break;
			}
		}
	};
}
