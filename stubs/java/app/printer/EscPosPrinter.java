// Stands in for the Datecs SDK's Printer: turns its tagged text ({reset}{center}{b}{w}{h}{s}{br}...) into ESC/POS bytes.
package app.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public class EscPosPrinter
{
    public static final Charset CHARSET = Charset.forName("ISO-8859-1");

    public final InputStream input;
    public final OutputStream output;
    // ESC ! print mode: 1 small font, 8 bold, 16 double height, 32 double width
    private int mode;

    public EscPosPrinter(InputStream input, OutputStream output)
    {
        this.input = input;
        this.output = output;
    }

    public void initialize()
    {
        mode = 0;
        send(new byte[]{27, 64});
    }

    public void print(String text)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int start = 0;
        int open;
        while ((open = text.indexOf('{', start)) >= 0) {
            int close = text.indexOf('}', open);
            if (close < 0)
                break;
            byte[] command = command(text.substring(open + 1, close));
            if (command == null) {
                append(bytes, text.substring(start, close + 1).getBytes(CHARSET));
            } else {
                append(bytes, text.substring(start, open).getBytes(CHARSET));
                append(bytes, command);
            }
            start = close + 1;
        }
        append(bytes, text.substring(start).getBytes(CHARSET));
        send(bytes.toByteArray());
    }

    // feeds the paper by the given number of dot lines
    public void feedLines(int lines)
    {
        send(new byte[]{27, 74, (byte) lines});
    }

    private byte[] command(String tag)
    {
        switch (tag) {
            case "reset":
                mode = 0;
                return new byte[]{27, 33, 0, 27, 97, 0};
            case "center":
                return new byte[]{27, 97, 1};
            case "right":
                return new byte[]{27, 97, 2};
            case "br":
                return new byte[]{10};
            case "s":
                return mode(mode | 1);
            case "b":
                return mode(mode | 8);
            case "h":
                return mode(mode | 16);
            case "w":
                return mode(mode | 32);
            case "/w":
                return mode(mode & ~32);
            default:
                return null;
        }
    }

    private static void append(ByteArrayOutputStream bytes, byte[] data)
    {
        bytes.write(data, 0, data.length);
    }

    private byte[] mode(int mode)
    {
        this.mode = mode;
        return new byte[]{27, 33, (byte) mode};
    }

    private void send(byte[] data)
    {
        try {
            output.write(data);
            output.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
