/*
 * Opens the network settings as row 1 of the settings screen with the server rule running, types
 * an address and a port, then presses the connection test. The test runs as an inline AsyncTask
 * and reports by toast. One test saves the server's real port and expects success; the other uses
 * a port that was free a moment ago and expects failure.
 */
package app.ui.fragment;

import static org.junit.Assert.assertEquals;

import app.data.dao.AppPreferences;
import app.sales.DatabaseConnection;
import app.testutil.ServerRule;
import app.testutil.Tasks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetworkPreferenceFragmentTest {

    @Rule public ServerRule server = new ServerRule();

    NetworkPreferenceFragment screen;

    @Before
    public void setUp() {
        Tasks.inline();
        screen = SettingsScreens.openRow(1);
    }

    /**
     * The connection test runs as an AsyncTask made inline in setUp; idle then runs what it posted
     * to the main looper, including the toast.
     */
    void testConnection() {
        screen.testPref.performClick();
        Tasks.idle();
    }

    @Test
    public void savedAddressAndPortReachTheServer() throws Exception {
        // Entry 1 of the address list is chosen first; the next asserts show that the typed host
        // and port are what get saved.
        SettingsScreens.choose(screen.addressListPref, 1);
        SettingsScreens.type(screen.dnsPref, "localhost");
        SettingsScreens.type(screen.portPref, String.valueOf(server.server.port()));

        DatabaseConnection saved = AppPreferences.getConnectionConfig(RuntimeEnvironment.getApplication());
        assertEquals("localhost", saved.host);
        assertEquals(server.server.port(), saved.port);
        assertEquals("localhost", screen.dnsPref.getSummary());

        testConnection();
        assertEquals("Conexão estabelecida!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port from the system, and closing the socket straight away
        // leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SettingsScreens.type(screen.portPref, String.valueOf(closedPort));

        testConnection();
        assertEquals("Conexão não estabelecida!", ShadowToast.getTextOfLatestToast());
    }
}
