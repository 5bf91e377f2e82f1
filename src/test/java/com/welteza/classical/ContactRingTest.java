/*
 * Checks, under Robolectric, how RingInfoActivity gives a ring to a contact and charges coins for
 * it. setUp registers SystemProvider for the media and contacts authorities, grants READ_CONTACTS
 * and inserts the contact "Ada", all before the activity starts. pickAda plays the picker round
 * trip that onActivityResult expects. The coin helpers read the package-named preferences under
 * "coincount", where 5 stands for nothing stored.
 */
package com.welteza.classical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import host.SystemProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactRingTest {
    private RingInfoActivity activity;
    private Uri ada;

    @Before
    public void setUp() {
        // Each setupContentProvider call builds its own provider, so media rows and contacts sit
        // in separate in-memory databases.
        Robolectric.setupContentProvider(SystemProvider.class, "media");
        Robolectric.setupContentProvider(SystemProvider.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, "Ada");
        ada = RuntimeEnvironment.getApplication().getContentResolver().insert(Contacts.CONTENT_URI, contact);
        activity = Robolectric.setupActivity(RingInfoActivity.class);
    }

    private void storeCoins(int coins) {
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .edit().putInt("coincount", coins).commit();
    }

    private void assertCoins(int coins) {
        assertEquals(coins, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getInt("coincount", 5));
        // The label shows the count followed by " x ", so 5 reads "5 x ".
        assertEquals(coins + " x ", ((TextView) activity.findViewById(R.id.setring_coinscount)).getText().toString());
    }

    private void pickAda() {
        activity.findViewById(R.id.ring_info_contactr).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
        assertEquals(100, pick.requestCode);
        // Hands back Ada's URI with RESULT_OK under the request's own code 100, the only
        // combination onActivityResult acts on.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ada));
    }

    @Test
    public void freePickGivesTheContactTheRingAndKeepsTheCoins() {
        pickAda();
        Uri media = MediaStore.Audio.Media.getContentUriForPath(
                new File(Environment.getExternalStorageDirectory(), "system/picx/ring.ogg").getAbsolutePath());
        try (Cursor ring = activity.getContentResolver().query(media, null, null, null, null);
             Cursor contact = activity.getContentResolver().query(ada, null, null, null, null)) {
            ring.moveToFirst();
            contact.moveToFirst();
            // A null projection on SystemProvider's media table puts _id in column 0, so the
            // contact's custom ringtone must be the media URI of that one ring row.
            assertEquals(ContentUris.withAppendedId(media, ring.getLong(0)).toString(),
                    contact.getString(contact.getColumnIndexOrThrow(Contacts.CUSTOM_RINGTONE)));
        }
        assertEquals("successful assinged ringtone ring to Ada", ShadowToast.getTextOfLatestToast());
        // With the default 5 coins the pick is free and the count stays at 5.
        assertCoins(5);
    }

    @Test
    public void withMoreThanFiveCoinsThePickCostsTen() {
        storeCoins(15);
        pickAda();
        // 15 stored coins pay 10 for the pick: 15 - 10 leaves 5.
        assertCoins(5);
    }

    @Test
    public void withAnAdReadyTheRewardDialogEarnsTenCoinsUnlessSkipped() {
        // Runs the main looper past the one-second delay after which the ad SDK reports an ad
        // ready, so the click offers the reward dialog instead of the picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.ring_info_contactr).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ringi_info_rewadContent),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.ringi_info_rewadCancel),
                dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting shows the ad, whose COMPLETED finish adds 10 to the default 5, giving 15.
        assertCoins(15);

        // A skipped finish earns nothing, so the count stays at 15.
        activity.ringTonesSet.unityAdsListener.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertCoins(15);
    }

    @Test
    public void withoutReadContactsThePermissionIsRequested() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.ring_info_contactr).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        // The permission request reuses code 100, the same code as the contact pick.
        assertEquals(100, request.requestCode);
    }
}
