/*
 * Covers the track context-menu actions that set a track as ringtone, notification sound or alarm
 * sound, and Share. Each test launches the activity fresh and then sets the two gates the app
 * checks, the WRITE_SETTINGS app op and the storage permission, through Robolectric shadows before
 * it picks a menu item. Success means the system default for that type is set and the copied file
 * exists in the matching public folder. A refusal is checked by the dialog, toast or permission
 * request the app shows instead.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    Device device;
    Audio594540 activity;

    @Before
    public void start() throws Exception {
        device = new Device();
        activity = device.launch();
    }

    /**
     * Allows or denies changing system settings by setting the app op for this uid and package;
     * MODE_ERRORED is the denied state.
     */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void grantStorage() {
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the long-press menu of the row and picks the item with that label through
     * TrackInfoTest, then idles.
     */
    void choose(int row, String item) {
        TrackInfoTest.contextMenu(device, activity, row, item);
        device.idle();
    }

    /**
     * Presses a button of the newest AlertDialog, such as the rationale dialog, then idles so that
     * its action runs.
     */
    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.idle();
    }

    /**
     * Asserts that a default URI exists for the type and that the file exists in its public
     * folder: Alarms, Notifications, or Ringtones for any other type.
     */
    void assertDefault(int type, String fileName) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertTrue("a default of type " + type, uri != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES), fileName).exists());
    }

    @Test
    public void eachTypeBecomesTheDefaultOfThatType() {
        allowWriteSettings(true);
        grantStorage();
        // Row 0 is tone_a.wav and row 1 is tone_e.wav, so each choice copies that file into the
        // folder for its type.
        choose(0, "Set as ringtone");
        assertDefault(RingtoneManager.TYPE_RINGTONE, "tone_a.wav");
        choose(1, "Set as notification sound");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "tone_e.wav");
        choose(0, "Set as alarm sound");
        assertDefault(RingtoneManager.TYPE_ALARM, "tone_a.wav");
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() {
        allowWriteSettings(false);
        grantStorage();
        choose(1, "Set as alarm sound");
        press(DialogInterface.BUTTON_POSITIVE);
        // Agreeing to the dialog opens the system write-settings screen for a result. Once the op
        // is allowed and RESULT_OK comes back, the pending alarm request goes on without being
        // chosen again.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        device.idle();
        assertDefault(RingtoneManager.TYPE_ALARM, "tone_e.wav");
    }

    @Test
    public void theStoragePermissionIsAskedWithItsRationale() {
        allowWriteSettings(true);
        // With a rationale due, choosing the item first shows an explanation. Only its positive
        // button sends the permission request, with request code 2, and a granted result then
        // completes the notification sound.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as notification sound");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        device.idle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "tone_a.wav");
    }

    @Test
    public void aRefusalDropsTheRequest() {
        allowWriteSettings(false);
        choose(0, "Set as alarm sound");
        // Declining the settings dialog starts no settings screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        allowWriteSettings(true);
        choose(0, "Set as alarm sound");
        // With write settings allowed but no storage grant, the request goes out with code 3, and
        // a denial answers it.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        device.idle();

        // Cancelling the rationale dialog is a refusal too, so after all three refusals no alarm
        // default exists.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as alarm sound");
        ShadowDialog.getLatestDialog().cancel();
        device.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void streamsNoStorageAndNoPhoneAreRefused() {
        allowWriteSettings(true);
        grantStorage();
        // Row 3 is a live stream and is refused with a toast naming the type; removed external
        // storage is refused the same way.
        choose(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        // On a device with no phone, the long-press menu does not offer Set as ringtone at all.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RotationTest.rows(activity).getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            assertFalse(menu.getItemAtPosition(i).toString().equals("Set as ringtone"));
        }
    }

    @Test
    public void shareSendsTheTrackAndARemoteTracksUri() {
        choose(2, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // For a track served over HTTP, the shared text puts its URI after the title.
        assertEquals("I'm listening to Tone C http://localhost:8000/tone_c.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
