// Stands in for the Datecs SDK's channel output stream (ProtocolAdapter.Channel.getOutputStream()).
package app.printer;

import java.io.FilterOutputStream;
import java.io.IOException;

public class ProtocolOutputStream extends FilterOutputStream
{
    public ProtocolOutputStream(PrinterLink.Channel channel)
    {
        super(channel.link.output);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}
