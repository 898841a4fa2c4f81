// Stands in for the Datecs SDK's connector built on the context's Bluetooth service.
package app.util;

import android.bluetooth.BluetoothManager;
import android.content.Context;

public class ContextDevice extends PrintDevice
{
    public ContextDevice(Context context)
    {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
