/*
 * Covers the licence check that sits in front of the app while the server rule is active. Login
 * kicks off registration, and Menu checks the licence before loading its totals; both paths end
 * with the invalid-key message. The login, start and message helpers come from InicioTest. The
 * menu test also opens the drawer by stepping the looper and drawing frames, because the drawer
 * moves only as it is drawn.
 */
package com.brivono.sysmobile.view.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivono.sysmobile.R;

import app.data.dao.AppPreferences;
import app.testutil.ServerRule;
import app.ui.fragment.ResumoFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static com.brivono.sysmobile.view.activity.InicioTest.login;
import static com.brivono.sysmobile.view.activity.InicioTest.message;
import static com.brivono.sysmobile.view.activity.InicioTest.start;
import static app.testutil.Tasks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With the server set: the licence (registration, refused by the stand-in) and the menu behind it. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginRunsRegistrationWhichTheServerRefuses() throws Exception {
        Inicio inicio = start();

        // Logs in with the app's own password string, which starts the registration task.
        login(inicio, context.getString(R.string.senha_usuario));
        // waitFor polls until the AsyncTask reports FINISHED, so the assertions see its final
        // result.
        waitFor(() -> inicio.syncTask.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(context.getString(R.string.chave_registro_invalida), message(inicio));
        // A refused key leaves the login screen in place, starts nothing and stores no valid key.
        assertNull(shadowOf(inicio).getNextStartedActivity());
        assertFalse(AppPreferences.hasValidKey(context));
    }

    @Test
    public void menuOpensWithDrawerAndResumo() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();

        // Clicking the home button toggles the drawer open.
        shadowOf(menu).clickMenuItem(android.R.id.home);
        View root = menu.getWindow().getDecorView();
        // The bitmap is the size of the decor view and exists only to give draw() a canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps make about 0.96 s, and each step is followed by a draw that moves the
        // drawer on.
        for (int i = 0; i < 60; i++) { // frames of the opening animation (the drawer slides in while it is drawn)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
        assertTrue(menu.drawerLayout.isDrawerOpen(menu.navigationView));
        // The action bar subtitle names Resumo, the section shown first.
        assertEquals(context.getString(R.string.resumo), menu.getSupportActionBar().getSubtitle());
        Fragment resumo = menu.getSupportFragmentManager().findFragmentByTag(context.getString(R.string.fragment_resumo));
        assertTrue(resumo instanceof ResumoFragment && resumo.isVisible());

        // the licence is checked before the totals load: the stand-in refuses it
        waitFor(() -> menu.syncTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(context.getString(R.string.chave_registro_invalida), message(menu));
    }
}
