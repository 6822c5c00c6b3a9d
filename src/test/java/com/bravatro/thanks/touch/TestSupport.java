package com.bravatro.thanks.touch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** Shared by the tests: the stand-in API server, the main looper and the started activities. */
public final class TestSupport {
    private static ApiServer sServer;

    private TestSupport() {
    }

    /** Starts the stand-in server once per sandbox and points model.Config at it. */
    public static synchronized ApiServer server() {
        if (sServer == null) {
            sServer = ApiServer.start(0);
            System.setProperty("touch.api.host", "localhost");
            System.setProperty("touch.api.port", String.valueOf(sServer.getPort()));
        }
        return sServer;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as background work posts back to it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
    }
}
