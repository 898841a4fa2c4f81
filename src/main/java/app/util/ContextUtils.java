package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.brivono.sysmobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// device, screen and text helpers shared by the screens and services
public final class ContextUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.large_layout);
    }

    public static boolean isLandLayout(Context context) {
        return context.getResources().getBoolean(R.bool.land_layout);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isSmallScreen(Context context) {
        return !isTablet(context);
    }

    // the word beside a button shown by its image alone shows while the button does
    public static void label(final View button, final View word) {
        // The listener stays on the button's tree, so a visibility change reaches the word only at
        // the next layout pass.
        button.getViewTreeObserver().addOnGlobalLayoutListener(() -> word.setVisibility(button.getVisibility()));
    }

    public static void showToast(Context context, int message) {
        showToast(context, context.getString(message));
    }

    // may be called from a background thread
    public static void showToast(final Context context, final String message) {
        // Posting to the main looper lets this run from a worker thread; the toast appears after
        // this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // a text as shown: the server pads its fields with blanks
    public static String format(String text) {
        // Null becomes "", so callers never receive null.
        return text == null ? "" : text.trim();
    }

    // a text as stored in a NOT NULL column
    public static String escapeSql(String text) {
        // Null becomes "" so a NOT NULL column accepts it; any other text is returned unchanged.
        return text == null ? "" : text;
    }

    // an installment's document type as shown ("BOLETO" -> "Boleto")
    public static String formatLabel(String label) {
        if (label == null || label.isEmpty())
            return "";
        // Uses the default locale; a single-character label just becomes upper case.
        return label.substring(0, 1).toUpperCase() + label.substring(1).toLowerCase();
    }

    // a person's name as shown ("JOÃO DA SILVA" -> "João Da Silva")
    public static String formatName(String name) {
        StringBuilder builder = new StringBuilder();
        // Splitting on runs of blanks after trimming keeps double spaces from making empty words;
        // a null name yields "".
        for (String word : format(name).split(" +"))
            builder.append(builder.length() > 0 ? " " : "").append(formatLabel(word));
        return builder.toString();
    }

    public static void copyTo(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // The loop stops when read returns 0 or -1; only the file stream is closed here, and
            // the caller keeps ownership of in.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
    }
}
