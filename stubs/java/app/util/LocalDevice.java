// Stands in for the Datecs SDK's connector built on the default Bluetooth adapter.
package app.util;

import android.bluetooth.BluetoothAdapter;

public class LocalDevice extends PrintDevice
{
    public LocalDevice()
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }
}
