// Stands in for the printer SDK's TcpClientClass: TCP connection and writes to a Wi-Fi printer.
package app.printer.sdk.service;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

public class WifiConnection
{
    public Handler handler;
    private Socket socket;
    private OutputStream output;
    private final CountDownLatch connected = new CountDownLatch(1);

    public WifiConnection(Handler handler)
    {
        this.handler = handler;
    }

    public void connect(final String address, final int port)
    {
        handler.obtainMessage(1, 2, -1).sendToTarget();
        Thread thread = new Thread(() -> {
            try
            {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(address, port), 5000);
                socket = s;
                output = s.getOutputStream();
            }
            catch (IOException e)
            {
                handler.obtainMessage(1, 5, -1).sendToTarget();
                return;
            }
            finally
            {
                connected.countDown();
            }
            handler.obtainMessage(1, 6, -1).sendToTarget();
            read();
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void read()
    {
        try
        {
            BluetoothManager.forwardReplies(socket.getInputStream(), handler);
        }
        catch (IOException ignored)
        {
        }
        handler.obtainMessage(1, 4, -1).sendToTarget();
    }

    // writes wait for the connection attempt to end
    public void write(byte[] data)
    {
        try
        {
            connected.await();
            if (output == null)
                return;
            output.write(data);
            output.flush();
        }
        catch (IOException | InterruptedException e)
        {
            handler.obtainMessage(1, 4, -1).sendToTarget();
        }
    }
}
