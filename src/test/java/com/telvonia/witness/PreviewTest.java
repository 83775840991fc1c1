/*
 * Robolectric tests of the preview screen, each launched through launchPreview. Camera flips are
 * checked through ShadowCamera's last opened id. Torch state is read back from camera 0's
 * parameters. The resolution and fps menus are checked for their labels and for being kept across
 * launches only with SAVE_REC_SET. AnswerGeocoder shadows Geocoder so the app's address lookup
 * returns a chosen list. The last tests cover a GPS-off dialog, a no-Wi-Fi toast and the options
 * menu.
 */
package com.telvonia.witness;

import static com.telvonia.witness.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The preview screen: camera controls, resolution and fps menus, GPS address, network check, options menu. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /** The geocoder's answer for every Geocoder the app makes. */
    @Implements(Geocoder.class)
    public static class AnswerGeocoder {
        /**
         * Static, so it keeps its value across tests in one process. The empty default means no
         * address is found.
         */
        static List<Address> answer = Collections.emptyList();

        /** The phone is at latitude, longitude (GPS's last known location) and addr is its address. */
        static void answerAt(Address addr, double latitude, double longitude) {
            // Also sets the GPS last known location, so the app has a position to look up.
            answer = Collections.singletonList(addr);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(latitude);
            here.setLongitude(longitude);
            LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Camera.Parameters backCameraParameters() {
        // A fresh Camera object on id 0 reads back the parameters the app set through its own
        // camera.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        camera.release();
        return params;
    }

    @Test
    public void cameraControlsFlipTheCameraSwitchTheTorchAndToggleAudio() throws Exception {
        ActivityController<Activity> c = launchPreview();
        Activity a = c.get();
        click(a, R.id.camera_flip);
        // The first flip opens camera 1, the second goes back to camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Lets posted work run before the next click.
        idle(1000);
        click(a, R.id.camera_flip);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        idle(1000);

        click(a, R.id.camera_flash);
        assertTrue(a.findViewById(R.id.camera_flash).isSelected());
        // Flash on selects torch mode rather than a per-shot flash mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, backCameraParameters().getFlashMode());
        idle(1000);
        click(a, R.id.camera_flash);
        assertFalse(a.findViewById(R.id.camera_flash).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, backCameraParameters().getFlashMode());

        click(a, R.id.audio_rec);
        assertTrue(a.findViewById(R.id.audio_rec).isSelected());
        click(a, R.id.audio_rec);
        assertFalse(a.findViewById(R.id.audio_rec).isSelected());
        close(c);
    }

    @Test
    public void flashButtonIsHiddenWithoutFlashModes() throws Exception {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // No arguments makes the supported list empty, so the app finds no flash modes.
        shadowOf(params).setSupportedFlashModes();
        camera.setParameters(params);
        camera.release();
        ActivityController<Activity> c = launchPreview();
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.camera_flash).getVisibility());
        close(c);
    }

    @Test
    public void resolutionAndFpsMenusAreKeptOnlyWithSaveRecordSettings() throws Exception {
        ActivityController<Activity> c = launchPreview();
        Activity a = c.get();
        click(a, R.id.resol_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sel_resol).getVisibility());
        click(a, R.id.resol_1080p);
        assertEquals("1080p", text(a, R.id.resol_button));
        // At 1080p, the 30 and 25 fps choices are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.fps_30).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fps_25).getVisibility());
        click(a, R.id.resol_button);
        click(a, R.id.resol_720p);
        assertEquals("720p", text(a, R.id.resol_button));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fps_30).getVisibility());
        click(a, R.id.fps_button);
        click(a, R.id.fps_5);
        assertEquals("5fps", text(a, R.id.fps_button));
        close(c);

        c = launchPreview();
        // Without SAVE_REC_SET, a new launch shows 480p and 15fps again.
        assertEquals("480p", text(c.get(), R.id.resol_button));
        assertEquals("15fps", text(c.get(), R.id.fps_button));
        close(c);

        prefs("pref").edit().putBoolean("SAVE_REC_SET", true).commit();
        c = launchPreview();
        // Clicks the menu entries directly, without opening the menus first.
        click(c.get(), R.id.resol_720p);
        click(c.get(), R.id.fps_5);
        close(c);
        c = launchPreview();
        assertEquals("720p", text(c.get(), R.id.resol_button));
        assertEquals("5fps", text(c.get(), R.id.fps_button));
        close(c);
    }

    @Test
    @Config(shadows = AnswerGeocoder.class)
    public void gpsAddressShowsAndACountryOutsideNtscGetsPalLabels() throws Exception {
        Address addr = new Address(Locale.GERMANY);
        addr.setCountryCode("DE");
        addr.setCountryName("Germany");
        addr.setAddressLine(0, "Unter den Linden 1, 10117 Berlin, Germany");
        addr.setFeatureName("1");
        addr.setThoroughfare("Unter den Linden");
        addr.setLocality("Berlin");
        addr.setPostalCode("10117");
        AnswerGeocoder.answerAt(addr, 52.517, 13.389);

        ActivityController<Activity> c = launchPreview();
        Activity a = c.get();
        // Feature name, thoroughfare, locality and postal code, each followed by a space. The
        // country name and address line do not appear.
        assertEquals("1 Unter den Linden Berlin 10117 ", text(a, R.id.title_address));
        // With country code DE, the 480p entry reads 576p and the 30 fps entry reads 25fps.
        assertEquals("576p", text(a, R.id.resol_480p));
        assertEquals("25fps", text(a, R.id.fps_30));
        close(c);

        // An address without a country name or an address line still shows its other parts.
        Address bare = new Address(Locale.GERMANY);
        bare.setLocality("Berlin");
        AnswerGeocoder.answerAt(bare, 52.517, 13.389);
        c = launchPreview();
        // With only the locality set, the text is that locality and a trailing space.
        assertEquals("Berlin ", text(c.get(), R.id.title_address));
        close(c);
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is turned off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<Activity> c = launchPreview();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.msg_disabled_gps), shadowOf(dialog).getMessage().toString());
        // The positive button asks for the location settings screen, and idle lets that start run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app()).getNextStartedActivity().getAction());
        close(c);
    }

    @Test
    public void startWithoutWifiWarnsAndTheOptionsMenuHasSettings() throws Exception {
        noWifi();
        ActivityController<Activity> c = launchPreview();
        // The toast uses a custom view, and its text sits in R.id.msg.
        TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.msg);
        assertEquals(app().getString(R.string.msg_net_no_wifi), msg.getText().toString());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(c.get()).clickMenuItem(R.id.action_settings));
        close(c);
    }
}
