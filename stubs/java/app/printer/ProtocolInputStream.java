// Stands in for the Datecs SDK's channel input stream (ProtocolAdapter.Channel.getInputStream()).
package app.printer;

import java.io.FilterInputStream;

public class ProtocolInputStream extends FilterInputStream
{
    public ProtocolInputStream(PrinterLink.Channel channel)
    {
        super(channel.link.input);
    }
}
