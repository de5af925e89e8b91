/*
 * Checks the application's startup work under Robolectric: the logs folder and core.log that
 * starting the core writes, the routing of Logs lines to both logs, the crash handler that writes
 * crash-java.txt and then passes the crash on, and exits.txt, which records earlier process exits.
 * The application is the one Robolectric creates from the manifest, so its onCreate has already
 * run once; two tests call it again to act on state set up after that.
 */
package com.solnetec.net.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XsnetAppTest {

    /**
     * The cast holds because Robolectric builds the application class named in the manifest.
     */
    private final XsnetApp app = (XsnetApp) RuntimeEnvironment.getApplication();
    private final File logs = new File(app.getFilesDir(), "logs");

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startStartsTheCoreLogsInTheLogsFolder() throws Exception {
        assertTrue(logs.isDirectory());
        String log = read(new File(logs, "core.log"));
        // Passing the log as the assertion message shows the whole file when the check fails.
        assertTrue(log, log.contains(" app ") && log.contains(", Android "));
    }

    @Test
    public void logLinesGoToAndroidsLogAndTheCoresLog() throws Exception {
        IOException failure = new IOException("disk full");
        Logs.w("save", failure);
        Logs.w("no network", null);
        List<ShadowLog.LogItem> android = ShadowLog.getLogsForTag("xsnet");
        // The two w calls are the last two lines under the tag, so size - 2 is the first one,
        // which must carry the exception object itself.
        ShadowLog.LogItem saved = android.get(android.size() - 2);
        assertEquals("save", saved.msg);
        assertSame(failure, saved.throwable);
        String log = read(new File(logs, "core.log"));
        assertTrue(log, log.contains(" W save: java.io.IOException: disk full"));
        // With a null throwable the line ends right after the text, with no ": " and no trace.
        assertTrue(log, log.endsWith(" W no network\n"));
    }

    @Test
    public void crashIsWrittenThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Installed before onCreate so the app's handler finds this one as the handler to pass
        // crashes on to; the finally restores the runner's own handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try {
            app.onCreate();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handed[0]);
            assertTrue(read(new File(logs, "crash-java.txt")).contains("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void earlierExitsAreWrittenOnceWithAnAnrTrace() throws Exception {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                        .setTimestamp(1000).setReason(ApplicationExitInfo.REASON_ANR)
                        .setTraceInputStream(new ByteArrayInputStream("main waiting".getBytes()))
                        .build());
        app.onCreate();
        app.onCreate();
        String exits = read(new File(logs, "exits.txt"));
        // The second onCreate must not write the same exit again; split with limit -1 keeps
        // trailing empty pieces, so the piece count minus one is the number of NOT_RESPONDING
        // occurrences.
        assertEquals(exits, 1, exits.split("NOT_RESPONDING", -1).length - 1);
        assertTrue(exits, exits.contains("main waiting"));
    }
}
