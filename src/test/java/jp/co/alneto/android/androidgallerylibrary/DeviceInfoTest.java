/*
 * Sets the player's activity, then checks three things. The first entry of getDeciceInfo joins
 * Build.MODEL, BRAND and DEVICE with "&sep.;". The second entry is the expected version string.
 * getVersionCode for the application context matches the expected code.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void deviceInfoCarriesTheManifestVersion() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);

        String[] info = AndroidGalleryBridge.getDeciceInfo();
        assertEquals(android.os.Build.MODEL + "&sep.;" + android.os.Build.BRAND + "&sep.;" + android.os.Build.DEVICE, info[0]);
        assertEquals("1.1.19811", info[1]);
        assertEquals(1019811, AndroidGalleryBridge.getVersionCode(AndroidGalleryBridge.getApplicationContext()));
    }
}
