/*
 * Builds the ring detail screen from the launching intent and hands the ring and the activity to
 * RingTonesSet, which owns the screen's actions. The only result handled here is the contact pick
 * that RingTonesSet starts. onCreate must run before onActivityResult, which uses both fields.
 */
package com.welteza.classical;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import modle.MyRing;

/**
 * The ring detail screen. The ring list hands on the ring's file name and raw resource id as the
 * extras "name" and "id"; without them the shipped ring is shown.
 */
public class RingInfoActivity extends Activity {
    MyRing myRing;
    RingTonesSet ringTonesSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_info);
        String name = getIntent().getStringExtra("name");
        // A name with no "id" extra still falls back to R.raw.ring, so the named file gets the
        // shipped sound.
        myRing = name == null ? new MyRing("ring.ogg", R.raw.ring)
                : new MyRing(name, getIntent().getIntExtra("id", R.raw.ring));
        ringTonesSet = new RingTonesSet(this, myRing);
    }

    // The contact picker, opened by RingTonesSet with request code 100, hands back the contact.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 100 || resultCode != RESULT_OK || data == null) return;
        try (Cursor contact = getContentResolver().query(data.getData(), new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            // The projection order makes column 0 the contact id and column 1 the display name; a
            // null cursor or an empty result changes nothing.
            if (contact != null && contact.moveToFirst())
                ringTonesSet.setRing(myRing.getName(), 100, contact.getString(0), contact.getString(1));
        }
    }
}
