/*
 * Runs the launch path of the main activity: the consent dialog, the run-time permission request,
 * the denial path to the app's settings page, the splash, and the introduction whose tap is saved
 * and opens the preview. Before each launch, permissions are granted or denied through the
 * application shadow. idle advances the clock so the splash can hand over to the next fragment.
 * Later launches in the same test see the prefs written by earlier ones, which is how the
 * once-only steps are checked.
 */
package com.telvonia.witness;

import static com.telvonia.witness.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Start-up: consent, permissions, splash and introduction. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static Fragment shown(ActivityController<Activity> c) {
        // Returns null when the container is empty, as it is after a denial.
        return c.get().getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void consentIsAskedOnceAndAllowGoesOnToMissingPermissionsInOrder() throws Exception {
        // Two permissions are granted beforehand, so the request lists only the other four, in the
        // asserted order.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity> c = launch();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Consent is stored as FIRST_RUN in the default prefs file, named after the package with
        // _preferences appended.
        assertTrue(prefs(app().getPackageName() + "_preferences").getBoolean("FIRST_RUN", false));
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
        close(c);

        // The reset clears the latest dialog, so the null check below refers only to the second
        // launch.
        ShadowAlertDialog.reset();
        c = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Consent is not asked again, but the missing permissions still are.
        assertNotNull(shadowOf(c.get()).getLastRequestedPermission());
        close(c);
    }

    @Test
    public void allGrantedShowsSplashAndADenialOffersTheAppSettings() throws Exception {
        pastConsent(false);
        ActivityController<Activity> c = launch();
        assertTrue(shown(c) instanceof Splash);
        close(c);

        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        c = launch();
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        // Only CAMERA is denied, so it is the only permission requested.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked);
        // The denial is delivered with request code 100; no fragment shows and an alert opens
        // instead.
        c.get().onRequestPermissionsResult(100, asked, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shown(c));
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(missing.isShowing());
        // The permission request was itself recorded as a started activity. Draining the queue
        // makes the next entry the one started by the alert's button.
        while (shadowOf(c.get()).getNextStartedActivity() != null) {
            // the permission request itself
        }
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent settings = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A package: URI opens this app's details page.
        assertEquals("package:" + app().getPackageName(), settings.getDataString());

        // Granted on the settings page: back in the app, the check runs again and the splash shows.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Coming back, even with RESULT_CANCELED, runs the check again; CAMERA is now granted, so
        // the splash shows.
        shadowOf(c.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle(10);
        assertTrue(shown(c) instanceof Splash);
        close(c);

        // Below API 23 nothing is requested at run time: consent given, the splash shows at once.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field. It is restored in finally, so later tests see the real level
        // even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            c = launch();
            assertTrue(shown(c) instanceof Splash);
            assertNull(shadowOf(c.get()).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        close(c);
    }

    @Test
    public void splashLeadsToTheIntroductionWhoseTapIsRememberedAndOpensThePreview() throws Exception {
        pastConsent(false);
        ActivityController<Activity> c = launch();
        // After 2 s the splash has handed over to the Introduction.
        idle(2000);
        assertTrue(shown(c) instanceof Introduction);
        TextView version = c.get().findViewById(R.id.Version);
        assertEquals("S/W : v1.0", version.getText().toString());
        c.get().findViewById(R.id.intro_layout).performClick();
        idle(100);
        // The tap saves INTRO as true and opens the preview.
        assertTrue(prefs("pref").getBoolean("INTRO", false));
        assertTrue(shown(c) instanceof Preview_Fragment);
        close(c);

        c = launch();
        idle(2000);
        // With INTRO saved, the next launch goes from the splash straight to the preview.
        assertTrue(shown(c) instanceof Preview_Fragment);
        close(c);
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanIntroductionShowsTheKoreanInstructions() throws Exception {
        pastConsent(false);
        ActivityController<Activity> c = launch();
        idle(2000);
        View bg = c.get().findViewById(R.id.intro_bg);
        // Under the ko qualifier, the introduction's background is created from the Korean
        // drawable.
        assertEquals(R.drawable.ui_inst_kr, shadowOf(bg.getBackground()).getCreatedFromResId());
        close(c);
    }
}
