package app.testutil;

import com.brivono.sysmobile.R;

import datasnap.DataSnapServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in DataSnap server on a free port and points the app's network preferences (IP) at it. */
public class ServerRule extends ExternalResource {
    public DataSnapServer server;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port; port() reads back the one bound.
        server = DataSnapServer.start(0);
        // The first connection type in the list is stored, then the IP and port are pointed at the
        // local server.
        String address = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.array_conexoes)[0];
        Prefs.auto().put(R.string.key_lista_enderecos, address).put(R.string.key_ip, "127.0.0.1")
                .put(R.string.key_porta, String.valueOf(server.port())).save();
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception e) {
            // after() cannot throw a checked exception, so a failed stop is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
