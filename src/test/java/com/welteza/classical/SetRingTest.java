/*
 * Checks the ringtone, notification and alarm buttons of RingInfoActivity under Robolectric. setUp
 * registers SystemProvider for the media authority, grants WRITE_EXTERNAL_STORAGE and starts the
 * activity. A successful set copies R.raw.ring to system/picx/ring.ogg on external storage, adds
 * one media row with its flag set, stores that row's URI under the matching Settings.System key
 * and toasts the ring's name; assertSetAs checks all of these at once. The permission tests expect
 * request codes 1, 2 and 4 for the three buttons.
 */
package com.welteza.classical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import host.SystemProvider;

@RunWith(RobolectricTestRunner.class)
public class SetRingTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private RingInfoActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SystemProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity = Robolectric.setupActivity(RingInfoActivity.class);
    }

    /**
     * The copy's path, which also decides the media URI the rows are queried under.
     */
    private final File ring = new File(Environment.getExternalStorageDirectory(), "system/picx/ring.ogg");

    // The media store URI the system gives for the copied ring's path.
    private Uri mediaUri() {
        return MediaStore.Audio.Media.getContentUriForPath(ring.getAbsolutePath());
    }

    private Cursor mediaRows() {
        return activity.getContentResolver().query(mediaUri(), null, null, null, null);
    }

    private void assertSetAs(String flag, String setting, int toast) {
        try (Cursor rows = mediaRows()) {
            // Exactly one row, so setting the same ring again must reuse the row, not add another.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(1, rows.getInt(rows.getColumnIndexOrThrow(flag)));
            // A null projection on SystemProvider's media table puts _id in column 0; the setting
            // must hold that row's URI.
            assertEquals(ContentUris.withAppendedId(mediaUri(), rows.getLong(0)).toString(),
                    Settings.System.getString(activity.getContentResolver(), setting));
        }
        // The toast starts with "ring", the file name "ring.ogg" without its extension.
        assertEquals("ring" + activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneCopiesTheRingRegistersItAndSetsTheDefault() throws Exception {
        activity.findViewById(R.id.ring_info_phone).performClick();
        byte[] expected;
        // Reads the raw resource in full so the copy can be compared byte for byte.
        try (InputStream raw = activity.getResources().openRawResource(R.raw.ring)) {
            expected = raw.readAllBytes();
        }
        assertArrayEquals(expected, Files.readAllBytes(ring.toPath()));
        assertSetAs(MediaStore.Audio.Media.IS_RINGTONE, Settings.System.RINGTONE, R.string.ringi_info_setringtoast);

        // A second set of the same ring must still leave one row and the same setting.
        activity.findViewById(R.id.ring_info_phone).performClick();
        assertSetAs(MediaStore.Audio.Media.IS_RINGTONE, Settings.System.RINGTONE, R.string.ringi_info_setringtoast);
    }

    @Test
    public void aFailedCopyRegistersNothingAndTheNextSetCopiesAgain() throws Exception {
        // A stray file where the picx folder should be makes the copy fail.
        File picx = ring.getParentFile();
        picx.getParentFile().mkdirs();
        // Makes "system" and then a plain file named picx, so the picx folder cannot be created
        // and the copy fails.
        picx.createNewFile();
        activity.findViewById(R.id.ring_info_phone).performClick();
        // The failed copy leaves the ringtone setting unset and no media row behind.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor rows = mediaRows()) {
            assertEquals(0, rows.getCount());
        }

        picx.delete();
        // With the stray file gone the folder can be made, so this click copies and sets as usual.
        activity.findViewById(R.id.ring_info_phone).performClick();
        assertSetAs(MediaStore.Audio.Media.IS_RINGTONE, Settings.System.RINGTONE, R.string.ringi_info_setringtoast);
    }

    @Test
    public void notificationAndAlarmUseTheirOwnFlagSettingAndToast() {
        activity.findViewById(R.id.ring_info_notifill).performClick();
        assertSetAs(MediaStore.Audio.Media.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND,
                R.string.ringi_info_setnotifitoast);
        activity.findViewById(R.id.ring_info_alerm).performClick();
        assertSetAs(MediaStore.Audio.Media.IS_ALARM, Settings.System.ALARM_ALERT, R.string.ringi_info_setalarmtoast);
    }

    @Test
    public void eachButtonAsksForWriteSettingsThenForStorage() {
        int[] buttons = {R.id.ring_info_phone, R.id.ring_info_notifill, R.id.ring_info_alerm};
        // Request codes per button, in the order phone, notification, alarm.
        int[] codes = {1, 2, 4};
        ShadowActivity shadow = shadowOf(activity);
        // MODE_ERRORED for the write-settings op leaves the app unable to write system settings,
        // so each click must open the system's write-settings screen for this package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
            assertEquals("package:com.welteza.classical", started.intent.getDataString());
            assertEquals(codes[i], started.requestCode);
        }

        // With settings writable but storage denied, each click must request
        // WRITE_EXTERNAL_STORAGE instead, under the same code.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            assertEquals(codes[i], request.requestCode);
        }
        // No click got past the permission checks, so no media row exists.
        try (Cursor rows = mediaRows()) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void afterADenialTheButtonsOnlySayAuthorizationFailed() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // Once a rationale should be shown, a click only toasts and requests nothing.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.findViewById(R.id.ring_info_phone).performClick();
        assertEquals("Authorization failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
