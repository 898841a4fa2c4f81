/*
 * Checks the crash path: the application is the default uncaught-exception handler, and handling
 * an exception starts EnviaLog in a new, cleared task and then exits with status 1. exitStatus
 * makes System.exit observable by installing a SecurityManager that records the exit code and
 * throws, and it restores the previous manager afterwards. The Sim test registers a mail app for
 * ACTION_SEND, goes through the storage permission request and grant, then reads back the written
 * log and the chooser intent. The Não test checks the exit status and that the process was killed.
 */
package com.brivono.sysmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import app.testutil.Tasks;

import com.brivono.sysmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

/** J7: an uncaught exception opens EnviaLog, which offers to e-mail the log ("Sim") or closes the app ("Não"). */
@RunWith(RobolectricTestRunner.class)
public class EnviaLogTest {

    final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    // runs the call with System.exit refused; returns the status it tried to exit with, null if none
    static Integer exitStatus(Runnable call) {
        // A one-element array lets the anonymous manager store the code that the method returns.
        Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so exit is the only thing this manager
        // refuses and the call runs otherwise unchanged.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing keeps System.exit from ending the test JVM; the code in the message
                // lets the catch tell this exception apart from others.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            call.run();
        } catch (SecurityException e) {
            // A SecurityException with any other message fails here instead of being counted as an
            // exit.
            assertEquals("exit " + status[0], e.getMessage());
        } finally {
            // Restored in finally, so the previous manager comes back even when the call throws
            // something other than a SecurityException.
            System.setSecurityManager(previous);
        }
        // Stays null when the call returns without trying to exit.
        return status[0];
    }

    @Test
    public void uncaughtExceptionOpensEnviaLogAndEndsTheApp() {
        // The application itself must already be the default handler, so calling it directly
        // matches what a real crash does.
        assertSame(app, Thread.getDefaultUncaughtExceptionHandler());

        Integer status = exitStatus(() -> app.uncaughtException(Thread.currentThread(), new IllegalStateException("falha")));

        assertEquals(Integer.valueOf(1), status);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EnviaLog.class.getName(), intent.getComponent().getClassName());
        // The flags are compared as a whole, so any extra or missing flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void simAsksForStorageThenWritesTheLogAndSendsItByEmail() throws Exception {
        EnviaLog activity = Robolectric.buildActivity(EnviaLog.class).setup().get();
        // A mail app is registered for an ACTION_SEND intent of this type, giving the send intent
        // something to resolve to.
        Intent email = new Intent(Intent.ACTION_SEND).setType("plain/text");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "mail.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(email, mailApp);

        activity.findViewById(R.id.button_sim).performClick();
        // 51 is the request code the activity uses; the same code is passed back in the result
        // below.
        assertEquals(51, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // The grant has to be in place before the result callback, because the activity writes to
        // external storage from it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(51, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling lets the log writing and the mail start finish before the file and the intents
        // are read.
        Tasks.idle();

        File log = new File(Environment.getExternalStorageDirectory(), "SysMobile/log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("SysMobile\nEmpresa: "));
        assertTrue(text, text.contains("\nApp version: 1.0 (1)\n"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual send intent in its EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("suporte@acme.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("content://com.brivono.sysmobile.provider/external/SysMobile/log.txt", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void naoClosesTheApp() {
        EnviaLog activity = Robolectric.buildActivity(EnviaLog.class).setup().get();

        Integer status = exitStatus(() -> activity.findViewById(R.id.button_nao).performClick());

        assertEquals(Integer.valueOf(1), status);
        // Besides the exit call, the process must also have been killed.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
