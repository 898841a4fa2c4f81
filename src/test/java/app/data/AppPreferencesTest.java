/*
 * Robolectric tests of AppPreferences against the app's private preferences file. They check which
 * stored host and port getConnectionConfig returns, the SyncException thrown when the server is
 * not set, and whether a last order id counts as present. Each test writes its keys with commit so
 * they are stored before AppPreferences reads them. unsetServerIsRefused relies on Robolectric
 * giving each test an empty file.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivono.sysmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.dao.AppPreferences;
import app.exception.SyncException;
import app.sales.DatabaseConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Opens the file named by persistencia_auto, whose keys the assertions expect AppPreferences
     * to see.
     */
    private final SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

    @Test
    public void connectionGoesToTheIpOrDnsAndPortSet() throws SyncException {
        // With both an IP and a DNS name stored and no address choice, the IP is the host; the
        // port string "211" comes back as the int 211.
        settings.edit().putString(context.getString(R.string.key_ip), "10.0.0.5")
                .putString(context.getString(R.string.key_dns), "vendas.example.com")
                .putString(context.getString(R.string.key_porta), "211").commit();
        DatabaseConnection connection = AppPreferences.getConnectionConfig(context);
        assertEquals("10.0.0.5", connection.host);
        assertEquals(211, connection.port);

        // Choosing "DNS" in the address list switches the host to the stored DNS name.
        settings.edit().putString(context.getString(R.string.key_lista_enderecos), "DNS").commit();
        assertEquals("vendas.example.com", AppPreferences.getConnectionConfig(context).host);
    }

    @Test
    public void unsetServerIsRefused() {
        SyncException e = assertThrows(SyncException.class, () -> AppPreferences.getConnectionConfig(context));
        assertFalse(e.getMessage().isEmpty());

        // An IP with the DNS choice, but no DNS name and no port, is still refused.
        settings.edit().putString(context.getString(R.string.key_ip), "10.0.0.5")
                .putString(context.getString(R.string.key_lista_enderecos), "DNS").commit();
        assertThrows(SyncException.class, () -> AppPreferences.checkConnectionConfigured(context));
    }

    @Test
    public void lastOrderIdCountsOnlyOnceSaved() {
        // Nothing is stored at first; saving 12 makes the id count as present.
        assertFalse(AppPreferences.hasLastOrderId(context));
        AppPreferences.setLastOrderId(context, 12);
        assertTrue(AppPreferences.hasLastOrderId(context));
    }
}
