package com.jalroren.nativecrashtracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Run in a child JVM by NativeCrashHandlerTest (not by surefire): a real SIGSEGV in the native
 * library, which ends this process.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalCrashChild {

    @Test
    public void crash() {
        NativeCrashHandler.initialize(System.getProperty("crash.file"));
        NativeCrashHandler.testSignalCrash();
    }
}
