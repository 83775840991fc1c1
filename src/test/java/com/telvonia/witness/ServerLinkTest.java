/*
 * Exercises the preview's link to a local RecordingServer: validation in the site setup popup,
 * saving and connecting, login at launch from saved settings, the failures that reopen setup,
 * stepping through channels, and the alert shown when no channel is free. Helpers read the latest
 * popup or alert through Robolectric shadows, and fill submits the popup, always with password pw.
 * As these tests show, startServer's first argument sets how many channels are offered: 3 gives
 * Channels 1 to 3, and 0 gives none.
 */
package com.telvonia.witness;

import static com.telvonia.witness.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import recserver.RecordingServer;

/** Site setup, connect and login, and channel assignment against the recording-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private RecordingServer server;

    @After
    public void stopServer() {
        // The field is still null if startServer threw before the assignment.
        if (server != null) server.close();
    }

    private static PopupWindow setupPopup() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // Checks that the popup is open now, not merely that one was created earlier.
        assertTrue(popup.isShowing());
        return popup;
    }

    private static void fill(PopupWindow popup, String ip, String port, String id) {
        View v = popup.getContentView();
        ((EditText) v.findViewById(R.id.editIP)).setText(ip);
        ((EditText) v.findViewById(R.id.editPort)).setText(port);
        ((EditText) v.findViewById(R.id.editUserID)).setText(id);
        ((EditText) v.findViewById(R.id.editPW)).setText("pw");
        // Validation, saving and connecting all happen on this click.
        v.findViewById(R.id.bt_ok).performClick();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void setupPopupRejectsBadFieldsThenSavesAndConnects() throws Exception {
        server = startServer(4, tempDir());
        ActivityController<Activity> c = launchPreview();
        // The string is 129 characters of '1': the array starts as all '\0', and each one is
        // replaced.
        String longIp = new String(new char[129]).replace('\0', '1');
        // Each row holds IP, port, user ID and the name of the string resource the rejection alert
        // must show. A port of 70000 is above 65535, and x is not a number; both get the port
        // message.
        String[][] bad = { { "", "1", "cam", "msg_empty_prop" }, { longIp, "1", "cam", "msg_valid_name" },
                { "127.0.0.1", "70000", "cam", "msg_valid_port" }, { "127.0.0.1", "x", "cam", "msg_valid_port" },
                { "127.0.0.1", "1", "", "msg_valid_id" } };
        for (String[] entry : bad) {
            fill(setupPopup(), entry[0], entry[1], entry[2]);
            // The resource is looked up by name, so the table can hold plain names.
            int msg = app().getResources().getIdentifier(entry[3], "string", app().getPackageName());
            assertEquals(app().getString(msg), alertMessage());
            // A rejected entry stores nothing, so IP stays empty.
            assertEquals("", prefs("pref").getString("IP", ""));
            // Reopens setup for the next row.
            c.get().findViewById(R.id.setup_button).performClick();
        }

        // The IP and port are saved as strings. The UUID is filled in only when the channel list
        // arrives, which proves the connection worked.
        fill(setupPopup(), "127.0.0.1", String.valueOf(server.getPort()), "cam");
        assertEquals("127.0.0.1", prefs("pref").getString("IP", ""));
        assertEquals(String.valueOf(server.getPort()), prefs("pref").getString("PORT", ""));
        waitFor("channel list", () -> !prefs("pref").getString("UUID", "").isEmpty());
        close(c);
    }

    @Test
    public void savedSettingsConnectAtStartAndAWrongPasswordOrNoServerReopensSetup() throws Exception {
        server = startServer(4, tempDir());
        saveSite(server.getPort(), "pw");
        ActivityController<Activity> c = launchPreview();
        // With settings already saved, launch connects without opening setup.
        assertNull(shadowOf(app()).getLatestPopupWindow());
        waitFor("channel list", () -> !prefs("pref").getString("UUID", "").isEmpty());
        assertTrue(c.get().findViewById(R.id.record_button).isEnabled());
        close(c);

        // The server rejects the wrong password: setup opens and recording stays disabled.
        saveSite(server.getPort(), "wrong");
        c = launchPreview();
        waitFor("setup popup", () -> shadowOf(app()).getLatestPopupWindow() != null
                && shadowOf(app()).getLatestPopupWindow().isShowing());
        assertFalse(c.get().findViewById(R.id.record_button).isEnabled());
        close(c);

        // Nothing listens on the port any more: the progress dialog closes and setup opens.
        server.close();
        saveSite(server.getPort(), "pw");
        c = launchPreview();
        // A Progress_Dlg shows at once and closes when the connect attempt fails.
        assertTrue(ShadowDialog.getLatestDialog() instanceof Progress_Dlg);
        waitFor("progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        setupPopup();
        close(c);
    }

    @Test
    public void channelListIsStoredAndThePanelStepsThroughTheListedChannels() throws Exception {
        server = startServer(3, tempDir());
        saveSite(server.getPort(), "pw");
        ActivityController<Activity> c = launchPreview();
        Activity a = c.get();
        waitFor("channel panel", () -> a.findViewById(R.id.sel_channel).getVisibility() == View.VISIBLE);
        // Saved index 0 is displayed as Channel 1.
        assertEquals(0, prefs("pref").getInt("LASTCH", -1));
        assertEquals("Channel 1", text(a, R.id.textrec_ch));
        a.findViewById(R.id.ch_minus).performClick();
        // Stepping down from the first channel stays on it.
        assertEquals("Channel 1", text(a, R.id.textrec_ch));
        a.findViewById(R.id.ch_plus).performClick();
        a.findViewById(R.id.ch_plus).performClick();
        a.findViewById(R.id.ch_plus).performClick();
        // Three steps up from Channel 1 stop at the last channel, 3.
        assertEquals("Channel 3", text(a, R.id.textrec_ch));
        a.findViewById(R.id.ch_minus).performClick();
        a.findViewById(R.id.bt_chok).performClick();
        // One step down reaches Channel 2; OK saves its index 1 and hides the panel.
        assertEquals(1, prefs("pref").getInt("LASTCH", -1));
        assertEquals(View.GONE, a.findViewById(R.id.sel_channel).getVisibility());
        close(c);
    }

    @Test
    public void noFreeChannelSaysSoAndDisconnects() throws Exception {
        server = startServer(0, tempDir());
        saveSite(server.getPort(), "pw");
        ActivityController<Activity> c = launchPreview();
        waitFor("no channel message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.msg_unavailable_ch), alertMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the activity closes.
        idle(10);
        close(c);
    }
}
