/*
 * Checks the coin label and the "more apps" button of RingInfoActivity under Robolectric, with no
 * content providers registered. The label is read at setup, so a count stored afterwards shows
 * only in an activity set up later.
 */
package com.welteza.classical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingInfoActivityTest {

    private String coinsShown(RingInfoActivity activity) {
        return ((TextView) activity.findViewById(R.id.setring_coinscount)).getText().toString();
    }

    @Test
    public void screenShowsFiveCoinsUntilACountIsStored() {
        // Nothing is stored yet, so the label shows the default count of 5.
        assertEquals("5 x ", coinsShown(Robolectric.setupActivity(RingInfoActivity.class)));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .edit().putInt("coincount", 15).commit();
        assertEquals("15 x ", coinsShown(Robolectric.setupActivity(RingInfoActivity.class)));
    }

    @Test
    public void moreAppsOpensTheMarketSearchOnlyWhenAnAppHandlesIt() {
        RingInfoActivity activity = Robolectric.setupActivity(RingInfoActivity.class);
        activity.findViewById(R.id.ring_info_more1).performClick();
        // With no app handling the market URI, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        // Implicit activity resolution only matches filters that declare CATEGORY_DEFAULT, so
        // without it the market activity would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName market = new ComponentName("com.example.market", "Market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(market, filter);
        activity.findViewById(R.id.ring_info_more1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The search URI asks the market for the publisher's apps.
        assertEquals(Uri.parse("market://search?q=pub:Sample Audio Works"), started.getData());
    }
}
