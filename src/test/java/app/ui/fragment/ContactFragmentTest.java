/*
 * Opens the Menu with the server rule's preferences in place, switches its drawer to the help
 * entry, then taps rows of the fragment it shows and reads back the intent each tap started. setUp
 * must call prepareMenu before opening the Menu, so tasks and workers run inline and a seller is
 * already chosen. The company name saved there is what the e-mail text later quotes. Package
 * manager entries are added per test, so only the first test can resolve the chat and mail
 * intents.
 */
package app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import app.testutil.Prefs;
import app.testutil.Rows;
import app.testutil.ServerRule;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.Menu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static app.testutil.Screens.open;
import static app.testutil.Screens.prepareMenu;
import static app.testutil.Screens.select;
import static app.testutil.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The About screen: each row hands the phone, WhatsApp or e-mail to another app. */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

    /**
     * Before each test this starts a server and points the network preferences at it, so the Menu
     * opened in setUp can reach it; the server is stopped after each test.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private Menu menu;
    private ContactFragment sobre;

    @Before
    public void setUp() {
        // Must come before open: the Menu starts tasks and workers as it is created, and the saved
        // preferences give it a chosen seller.
        prepareMenu();
        Prefs.manual().put(R.string.key_razao, "COMERCIAL EXEMPLO LTDA").save();
        menu = open(Menu.class);
        select(menu, R.id.menu_ajuda);
        sobre = (ContactFragment) shown(menu);
    }

    /**
     * Each call consumes the next started intent, so successive taps return their own intents; a
     * tap that starts no screen yields null, which the second test relies on.
     */
    private Intent tap(int row) {
        Rows.tap(sobre.recyclerView, row);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void eachRowSendsItsIntent() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package under that name is what lets row 2 start a view intent instead of
        // only showing the warning toast.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // Registers a handler for the message/rfc822 send intent so that row 3 has an app to offer
        // through the chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);

        Intent landline = tap(0);
        assertEquals(Intent.ACTION_DIAL, landline.getAction());
        assertEquals("tel:+551133330000", landline.getDataString());
        assertEquals("tel:+5511999990000", tap(1).getDataString());
        Intent chat = tap(2);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=+55 11999990000", chat.getDataString());
        Intent chooser = tap(3);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the e-mail intent; its extras carry the address and a text built from
        // the seller and company names saved in setUp.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contato@acmedev.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Meu nome é JOÃO DA SILVA da empresa COMERCIAL EXEMPLO LTDA. Sou usuário do aplicativo SysMobile.",
                email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutWhatsAppOnlyAWarningShows() {
        assertNull(tap(2));
        assertEquals("WhatsApp não instalado em seu dispositivo!", ShadowToast.getTextOfLatestToast());
    }
}
