/*
 * Groups static helpers that build strings for SQL, reports and screens, and convert text between
 * its stored, displayed and accent-free forms. Most of them only concatenate in argument order.
 * The builder-taking ones append to, and so change, the builder that is passed in. toDatabase,
 * fromDatabase and normalize return an empty string for null input.
 */
package app.text;

import android.widget.TextView;

import app.printer.sdk.service.MessageSink;
import app.util.CurrencyFormatter;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;

// string building helpers for SQL, reports and screens
public final class TextFormat {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder concatToBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static String concatPair(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatFour(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String concatNumber(String text, int number) {
        return text + number;
    }

    public static String appendTwoTexts(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static void appendFourTexts(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    /**
     * Appends value first and then a, b and c. The argument order differs from appendIntThree.
     */
    public static void appendEncodedThree(String value, StringBuilder builder, String a, String b, String c) {
        builder.append(value).append(a).append(b).append(c);
    }

    public static void appendIntThree(StringBuilder builder, int value, String a, String b, String c) {
        builder.append(value).append(a).append(b).append(c);
    }

    public static void sendConcatenated(String a, String b, String c, MessageSink printer) {
        printer.write(a + b + c);
    }

    /**
     * Formats the device's current time, in whatever pattern the given format holds.
     */
    public static String formatNow(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /**
     * Appends to prefix itself, so a reused builder keeps the formatted number after this call.
     */
    public static void setNumberText(double value, StringBuilder prefix, TextView view) {
        view.setText(prefix.append(CurrencyFormatter.format(value)).toString());
    }

    // the form a text is stored in
    public static String toDatabase(String text) {
        // Trims outer blanks only and keeps the case. Null becomes an empty string.
        return text == null ? "" : text.trim();
    }

    // the form a stored text is shown in: each word capitalised
    public static String fromDatabase(String text) {
        // Lowercases the text, then uppercases the first letter of each word split on single
        // spaces. "MARIA DA SILVA" becomes "Maria Da Silva". Runs of spaces survive, because each
        // empty piece still adds a separator.
        if (text == null)
            return "";
        StringBuilder builder = new StringBuilder();
        for (String word : text.trim().toLowerCase().split(" ")) {
            if (builder.length() > 0)
                builder.append(' ');
            if (!word.isEmpty())
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    // the text without accents, for searching and the printers' charset
    public static String normalize(String text) {
        if (text == null)
            return "";
        // NFD decomposition splits an accented letter into its base letter plus a combining mark,
        // and \p{M} removes the marks. So " João " becomes "Joao".
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
