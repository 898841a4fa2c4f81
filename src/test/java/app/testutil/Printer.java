package app.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.printer.EscPosPrinter;
import app.util.PrintDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

/** A Bluetooth printer under Robolectric's shadows: what the app writes to its socket is read back with text(). */
public final class Printer {

    public static final String MAC = "00:11:22:33:44:55";

    /**
     * The pipe holds 64 KiB; text() must drain it before that much is unread, or a write from the
     * app blocks.
     */
    private final PipedInputStream printed = new PipedInputStream(1 << 16);

    /** Robolectric keeps one socket for all devices: this takes a fresh one and catches what is written to it. */
    public Printer(BluetoothDevice device) throws IOException {
        // Clears the socket a previous test may have left on this device.
        ShadowBluetoothDevice.reset();
        // The socket the app later opens for SPP writes into this pipe.
        shadowOf(device.createRfcommSocketToServiceRecord(PrintDevice.SPP)).setOutputStream(new PipedOutputStream(printed));
    }

    /** The printer at MAC, paired, with Bluetooth on and allowed. */
    public static Printer paired() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth calls need BLUETOOTH_CONNECT on newer Android versions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return new Printer(device);
    }

    /** The paired printer, chosen as this model in the settings. */
    public static Printer chosen(String model) throws IOException {
        Prefs.manual().printer(model, MAC).save();
        return paired();
    }

    /** What was printed since the last call. */
    public String text() throws IOException {
        // Reads only bytes already written and does not wait for more.
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        // Decoded with the printer's charset so accented text compares as expected.
        return new String(bytes, EscPosPrinter.CHARSET);
    }
}
