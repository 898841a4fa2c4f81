package com.brivono.sysmobile.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivono.sysmobile.R;

import java.io.FileOutputStream;

import app.testutil.ServerRule;
import app.testutil.Tasks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The start command (README "Running the app"): the launcher activity with the stand-in server, saved as target/inicio.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void launcherActivityShowsLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The launcher activity is found through the manifest, so no class is named here; get(0)
        // takes the first match and throws if none is declared.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

        View login = activity.findViewById(R.id.layout_login);
        // The login layout shows only after start-up work ends, so the test waits for it.
        Tasks.waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.getVisibility());

        View root = activity.getWindow().getDecorView().getRootView();
        // The qualifiers give a 360 × 640 dp screen at xhdpi (2 px per dp), so the image is 720 ×
        // 1280 px. NATIVE graphics mode makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must exist, or opening
        // the file throws.
        try (FileOutputStream out = new FileOutputStream("target/inicio.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
