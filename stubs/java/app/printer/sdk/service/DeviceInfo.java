// Stands in for the printer SDK's Device (a printer found by a Bluetooth scan).
package app.printer.sdk.service;

public class DeviceInfo
{
    public String deviceName;
    public String deviceAddress;
}
