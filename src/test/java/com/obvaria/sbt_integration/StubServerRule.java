package com.obvaria.sbt_integration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;

/**
 * Starts the backend replacement once per JVM (through the system class loader, so that every
 * Robolectric sandbox talks to the same server), points the app at it and puts its data back to
 * the seed and the app to a fresh install before each test; prepares the host as a device.
 */
public class StubServerRule extends ExternalResource {
    /** The build settings that tests change, put back after each test. */
    private final int idSchool = BuildConfig.idSchool;
    private final boolean paymentMethods = BuildConfig.isPaymentMethods;
    private final boolean cutAbsences = BuildConfig.cutAbsences;

    /** Calls a public static method of the server (stubserver.StubServer). */
    public static Object call(String method, Class<?>[] types, Object... args) {
        try {
            Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
            return server.getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void before() throws Exception {
        stubhost.Host.prepare();
        System.setProperty("BASE_URL", (String) call("start", new Class<?>[]{int.class}, 0));
        String sockets = (String) call("socketUrl", new Class<?>[0]);
        for (String setting : new String[]{"URL_SOCKET", "URL_SOCKET_POSITION", "URL_SOCKET_CHAT", "URL_SOCKET_JOURNEY"}) {
            System.setProperty(setting, sockets);
        }
        // The socket.io client shares one connection per host: the map and the journey tracker,
        // two servers on a device, each get their own name for this one.
        System.setProperty("URL_SOCKET_MAP", sockets.replace("127.0.0.1", "localhost"));
        call("resetData", new Class<?>[0]);
        AppDriver.freshInstall();
    }

    /**
     * Lets the answers to the test's last requests reach its own screens, so that none arrives
     * in the next test, after its data has been put back to the seed; then puts the build
     * settings back.
     */
    @Override
    protected void after() {
        for (int step = 0, quiet = 0; step < 250 && quiet < 5; step++) {
            quiet = (int) call("requestsInFlight", new Class<?>[0]) > 0 ? 0 : quiet + 1;
            int[] frames = {0};
            idleUntil(() -> ++frames[0] > 1);
        }
        BuildConfig.idSchool = idSchool;
        BuildConfig.isPaymentMethods = paymentMethods;
        BuildConfig.cutAbsences = cutAbsences;
    }

    /** One collection of the server's data, as JSON text. */
    public static String data(String collection) {
        return (String) call("dump", new Class<?>[]{String.class}, collection);
    }

    /**
     * Runs the main looper (where Retrofit's callbacks arrive) until done holds, for up to about
     * 30 s, moving Robolectric's clock on as the time passes (layout frames, posted tasks).
     */
    public static void idleUntil(BooleanSupplier done) {
        boolean held = false;
        for (int step = 0; step < 1500 && !held; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            held = done.getAsBoolean();
            try {
                TimeUnit.MILLISECONDS.sleep(held ? 0 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", held);
    }
}
