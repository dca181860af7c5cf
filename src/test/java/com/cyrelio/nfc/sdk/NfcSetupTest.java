/*
 * Exercises NfcReadClient's NFC setup against Robolectric's NfcAdapter shadow, where nfc()
 * declares the NFC feature and sets the adapter's enabled flag. With NFC on, init, checkNfcEnable
 * and enableDispatch succeed, and dispatch registers the activity with a TECH_DISCOVERED filter,
 * an NfcB tech list and a pending intent back to the activity; disableDispatch then releases it.
 * With NFC off, every call returns false, and init also fails once the hardware is reported
 * absent.
 */
package com.cyrelio.nfc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcSetupTest {

    private final NfcReadClient client = NfcReadClient.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ShadowNfcAdapter nfc(boolean enabled) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The adapter comes from the same activity that init receives, so the shadow's recorded
        // state is the one the client uses.
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(enabled);
        return adapter;
    }

    @Test
    public void dispatchesNfcBTagsToTheActivityWhenNfcIsOn() {
        ShadowNfcAdapter adapter = nfc(true);

        assertTrue(client.init(activity));
        assertTrue(client.checkNfcEnable(activity));
        assertTrue(client.enableDispatch());
        assertSame(activity, adapter.getEnabledActivity());
        assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, adapter.getFilters()[0].getAction(0));
        assertEquals(NfcB.class.getName(), adapter.getTechLists()[0][0]);
        // The pending intent targets the activity itself, so discovered tags arrive through its
        // onNewIntent.
        assertEquals(activity.getComponentName(), shadowOf(adapter.getIntent()).getSavedIntent().getComponent());

        assertTrue(client.disableDispatch());
        assertSame(activity, adapter.getDisabledActivity());
    }

    @Test
    public void refusesWhenNfcIsOffOrAbsent() {
        nfc(false);
        assertFalse(client.init(activity));
        assertFalse(client.checkNfcEnable(activity));
        assertFalse(client.enableDispatch());
        assertFalse(client.disableDispatch());

        // Covers a missing adapter separately from a disabled one.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(client.init(activity));
    }
}
