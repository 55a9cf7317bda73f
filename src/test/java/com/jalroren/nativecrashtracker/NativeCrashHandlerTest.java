/*
 * Tests NativeCrashHandler's crash records. An uncaught Java exception on a thread is written as
 * JSON, either to mtcrash.log in the activity's external files dir or to a given path, and then
 * handed to the handler installed before. A native SIGSEGV, run in a child JVM, must be recorded
 * before that process dies. Each test first resets the singleton and installs a recording default
 * handler. Afterwards, signal handlers are unregistered and the original default handler is
 * restored.
 */
package com.jalroren.nativecrashtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashHandlerTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> previousHandlerSaw = new ArrayList<>();

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(NativeCrashHandler.class, "sInstance", null);
        // This lambda becomes the handler that init finds in place, and it records whatever is
        // forwarded to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerSaw.add(e));
    }

    @After
    public void restore() {
        NativeCrashHandler.getInstance().unregisterSignalHandlers();
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    static JSONObject record(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static void crashOnAThread(RuntimeException e) throws InterruptedException {
        Thread thread = new Thread(() -> {
            // Throwing out of run makes the JVM call the default handler on this thread. join then
            // waits for that to finish, so the file exists before it is read.
            throw e;
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionIsSavedInTheAppsFilesThenHandedOn() throws Exception {
        MTGoogleUnityPlayerActivity activity = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
        NativeCrashHandler.getInstance().init(activity);
        assertSame(NativeCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        IllegalStateException crash = new IllegalStateException("the roof fell in");
        // Time is in seconds, like the record's time field; the check below allows 5 seconds
        // either way.
        long now = System.currentTimeMillis() / 1000;
        crashOnAThread(crash);

        JSONObject record = record(new File(activity.getExternalFilesDir(null), "mtcrash.log"));
        assertEquals("UncaughtException", record.getString("type"));
        assertEquals("java.lang.IllegalStateException", record.getString("name"));
        assertEquals("java.lang.IllegalStateException: the roof fell in", record.getString("reason"));
        // The record's stack trace has one line per frame, with no line for the exception message.
        assertEquals(crash.getStackTrace().length, record.getString("stackTrace").split("\n").length);
        assertEquals(crash.getStackTrace()[0].toString(), record.getString("stackTrace").split("\n")[0]);
        assertTrue(Math.abs(record.getLong("time") - now) <= 5);
        // Handed on once to the handler that was there before, which is back in place.
        assertEquals(List.of(crash), previousHandlerSaw);
        // After handing the exception on, the crash handler is no longer the default.
        assertNotEquals(NativeCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void initializeWithoutContextSavesToThePath() throws Exception {
        File file = File.createTempFile("mtcrash", ".log");
        NativeCrashHandler.initialize(file.getPath());
        assertTrue(NativeCrashHandler.isCrashHandlerInitedStatic());

        crashOnAThread(new ArithmeticException("/ by zero"));

        assertEquals("java.lang.ArithmeticException", record(file).getString("name"));
        assertEquals(1, previousHandlerSaw.size());
    }

    @Test
    public void signalIsSavedBeforeTheProcessDies() throws Exception {
        File file = File.createTempFile("mtcrash-signal", ".log");
        File errorFile = File.createTempFile("hs_err", ".log");
        // A real SIGSEGV kills its JVM, so it runs in a child JVM with the same class and library
        // paths. The ErrorFile and no-core-dump flags keep the JVM's own crash output in a temp
        // file, and crash.file passes on the record path.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-XX:ErrorFile=" + errorFile, "-XX:-CreateCoredumpOnCrash",
                "-Dcrash.file=" + file,
                "org.junit.runner.JUnitCore", SignalCrashChild.class.getName())
                .redirectErrorStream(true).redirectOutput(File.createTempFile("child", ".out"))
                .start();
        // Three minutes allows for Robolectric starting up in the child; false here means the
        // child hung.
        assertTrue(child.waitFor(3, TimeUnit.MINUTES));

        // A nonzero exit shows the child died of the signal instead of finishing its test.
        assertNotEquals(0, child.exitValue());
        JSONObject record = record(file);
        assertEquals("SignalCrash", record.getString("type"));
        assertEquals("SIGSEGV", record.getString("name"));
        assertTrue(record.getString("reason").startsWith("signal 11 (SIGSEGV)"));
        assertTrue(record.getString("stackTrace").contains("testSignalCrashJNI"));
    }
}
