package com.welteza.classical;

import android.app.Activity;
import android.os.Bundle;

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
        myRing = name == null ? new MyRing("ring.ogg", R.raw.ring)
                : new MyRing(name, getIntent().getIntExtra("id", R.raw.ring));
        ringTonesSet = new RingTonesSet(this, myRing);
    }
}
