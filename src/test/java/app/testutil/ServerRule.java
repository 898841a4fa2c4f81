package app.testutil;

import android.content.Context;

import com.brivono.sysmobile.R;

import datasnap.DataSnapServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in DataSnap server on a free port and points the app's network preferences (IP) at it. */
public class ServerRule extends ExternalResource {
    public DataSnapServer server;

    @Override
    protected void before() throws Exception {
        server = DataSnapServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_lista_enderecos), context.getResources().getStringArray(R.array.array_conexoes)[0])
                .putString(context.getString(R.string.key_ip), "127.0.0.1")
                .putString(context.getString(R.string.key_porta), String.valueOf(server.port()))
                .commit();
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
