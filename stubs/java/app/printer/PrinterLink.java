// Stands in for the Datecs SDK's ProtocolAdapter: the link to a DPP printer and its channels (1 = printer).
package app.printer;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterLink
{
    public final InputStream input;
    public final OutputStream output;

    public PrinterLink(InputStream input, OutputStream output)
    {
        this.input = input;
        this.output = output;
    }

    public boolean isReady()
    {
        return input != null && output != null;
    }

    // a channel of the link; the printer channel carries the link's streams
    public class Channel
    {
        public final PrinterLink link;
        public final int number;

        public Channel(PrinterLink link, int number, Object listener)
        {
            this.link = link;
            this.number = number;
        }
    }
}
