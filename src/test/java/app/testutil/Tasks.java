package app.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.task.TaskCallback;

import com.brivono.sysmobile.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Background work under Robolectric: the main looper, AsyncTasks, the screens' TaskCallbacks and WorkManager. */
public final class Tasks {

    /** Runs the work posted to the main looper. */
    public static void idle() {
        // Only what is already due on the paused main looper runs; work posted later needs another
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AsyncTasks (ProgressTask) run on the calling thread. */
    public static void inline() {
        // The background part then runs synchronously, so a test sees its result right after
        // execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A fresh test WorkManager running its workers inline: no work left from an earlier test. */
    public static void workManager() {
        // Re-initialising in each test drops work enqueued by an earlier test; SynchronousExecutor
        // runs workers on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Runs a task as ProgressTask does (its error goes to onTaskResult): what a screen runs once the licence check lets it. */
    public static void run(TaskCallback task) {
        Exception error = null;
        try {
            task.runInBackground();
        } catch (Exception e) {
            error = e;
        }
        // The error is handed on, not rethrown; it is null when the work succeeded.
        task.onTaskResult(error);
        idle();
    }

    /** Runs a task whose work must succeed, then its result. */
    public static void succeed(TaskCallback task) throws Exception {
        // A failure here propagates and onTaskResult never runs, so the test fails at the work
        // itself.
        task.runInBackground();
        task.onTaskResult(null);
        idle();
    }

    /** Runs posted work until the condition holds; fails when it does not within 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. The condition is checked before each round, and
        // the sleep lets other threads, such as the server, make progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // Checked once more so a timeout fails with an assertion.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the app's queued work run (its network constraint is met); returns the first one as it then stands. */
    public static WorkInfo runQueuedWork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's work is tagged with its name; get() waits on the future.
        List<WorkInfo> queued = WorkManager.getInstance(app).getWorkInfosByTag(app.getString(R.string.app_name)).get();
        for (WorkInfo info : queued)
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        idle();
        // Re-read after the run, so the state is the final one. This throws when nothing was
        // queued.
        return WorkManager.getInstance(app).getWorkInfoById(queued.get(0).getId()).get();
    }
}
