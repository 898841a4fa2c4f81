package app.testutil;

import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.Menu;

import org.robolectric.Robolectric;

/** Screens opened as the app opens them, the screen one started last, the Menu's drawer, and options-menu clicks. */
public final class Screens {

    /** The screen created, started and resumed with this intent, once its posted work has run. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() creates, starts, resumes and shows the screen; idle() then runs what it posted
        // while doing so.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /** Tasks and workers run inline and salesperson 1 (last order 7) is chosen, as the Menu's tests start. */
    public static void prepareMenu() {
        Tasks.inline();
        Tasks.workManager();
        // Must run before the Menu opens: its first tasks and workers need to run inline, and a
        // chosen seller keeps it from starting the first-use seller search.
        Prefs.manual().seller("JOÃO DA SILVA").put(R.string.key_id_ultimo_pedido, 7).save();
    }

    /** Taps a drawer entry of the Menu. */
    public static void select(Menu menu, int item) {
        // Flags of 0 run the entry's action as a tap would, without touching the drawer view.
        menu.navigationView.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The fragment the Menu shows. */
    public static Fragment shown(Menu menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.frame_conteudo);
    }

    /** The intent of the screen this one started last, checked to be for that screen. */
    public static Intent started(Activity activity, Class<?> screen) {
        // Takes the intent off Robolectric's queue, so a second call gives the next one. With none
        // started it is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks an item of the screen's options menu and runs what it posted. */
    public static void clickMenuItem(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }
}
