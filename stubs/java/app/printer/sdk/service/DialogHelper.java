// Stands in for the printer SDK's PrintService (base of its Bluetooth and Wi-Fi services) and PrinterClassFactory.
package app.printer.sdk.service;

import android.content.Context;
import android.os.Handler;

import app.bluetooth.BluetoothPrinterService;
import app.wifi.WifiPrinterService;

public abstract class DialogHelper
{
    public static MessageSink printer;
    public static volatile boolean bufferFull;

    // type 0 = Bluetooth, 1 = Wi-Fi
    public static void initService(int type, Context context, Handler handler, Handler uiHandler)
    {
        if (type == 0)
            printer = new BluetoothPrinterService(context, handler, uiHandler);
        else
            printer = new WifiPrinterService(context, handler, uiHandler);
    }
}
