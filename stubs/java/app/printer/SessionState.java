// Stands in for the printer SDK helper's static session holder: the address of the printer in use.
package app.printer;

public class SessionState
{
    public static String serial;
}
