/*
 * Helpers shared by the app tests that run under Robolectric. They launch the manifest's launcher
 * activity, preset preferences so the app skips consent and optionally the introduction, start a
 * RecordingServer on a free port and save matching site settings, fake the network state, and step
 * the main looper. A test usually calls pastConsent or launchPreview, then idle or waitFor so
 * posted work runs, and finally close.
 */
package com.telvonia.witness;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import recserver.RecordingServer;

/** Starts the app as the launcher does and drives Robolectric's main looper. */
final class AppTestSupport {
    /**
     * All of these are granted together in pastConsent.
     */
    static final String[] ALL_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private AppTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences(name, 0);
    }

    /** The launcher intent of the manifest, started as its activity. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws Exception {
        // The activity class comes from the launch intent's component, so the tests do not name
        // the launcher activity.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible.
        return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
    }

    /** Consent given and every permission granted: the app goes straight to the splash. */
    static void pastConsent(boolean introSeen) {
        shadowOf(app()).grantPermissions(ALL_PERMISSIONS);
        // The default shared preferences file is named after the package plus "_preferences".
        prefs(app().getPackageName() + "_preferences").edit().putBoolean("FIRST_RUN", true).commit();
        // The introduction flag is stored as INTRO in the "pref" file.
        prefs("pref").edit().putBoolean("INTRO", introSeen).commit();
    }

    /** Launches past consent and splash, with the introduction seen: the preview shows. */
    static ActivityController<Activity> launchPreview() throws Exception {
        pastConsent(true);
        ActivityController<Activity> c = launch();
        // 2000 ms covers Splash's 1500 ms delay, so the fragment replacement has run before this
        // returns.
        idle(2000);
        return c;
    }

    /** The recording-server replacement on 127.0.0.1, a free port, account cam / pw. */
    static RecordingServer startServer(int channels, File outDir) throws Exception {
        // Port 0 lets the server take any free port. The map holds the single account cam with
        // password pw.
        RecordingServer server = new RecordingServer(0, channels, outDir, Collections.singletonMap("cam", "pw"));
        server.start();
        return server;
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory("recserver").toFile();
    }

    /** Site settings as the setup popup saves them. */
    static void saveSite(int port, String password) {
        // The port is stored as a string, and the password is whatever the test passes.
        prefs("pref").edit().putString("IP", "127.0.0.1").putString("PORT", String.valueOf(port))
                .putString("ID", "cam").putString("PW", password).commit();
    }

    /** Wi-Fi disconnected, mobile data connected. */
    static void noWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types report as available, and only their connected state differs.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    static void idle(long millis) {
        // Advances the looper clock by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (answers from other threads land there). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline uses the wall clock, because the looper clock does not move here.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            // The sleep gives other threads time to post their answers, and idle then runs
            // whatever is due now.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void close(ActivityController<?> controller) {
        // Winds the activity down the same way as leaving the app: pause, then stop, then destroy.
        controller.pause().stop().destroy();
    }
}
