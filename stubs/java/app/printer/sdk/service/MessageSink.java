// Stands in for the Bluetooth/Wi-Fi printer SDK's PrinterClass interface (the printer the app writes to).
package app.printer.sdk.service;

public interface MessageSink
{
    byte[] LEFT = {27, 97, 0};
    byte[] CENTER = {27, 97, 1};
    byte[] RIGHT = {27, 97, 2};
    byte[] BOLD = {27, 69, 1};
    byte[] NORMAL = {27, 69, 0};

    boolean connect(String address);

    boolean write(String text);

    boolean sendCommand(byte[] data);

    int getState();
}
