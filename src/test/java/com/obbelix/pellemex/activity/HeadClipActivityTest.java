/*
 * Checks that cropToSquare turns a 900 by 600 bitmap into a 600 by 600 one, so the square's side
 * is the shorter edge.
 */
package com.obbelix.pellemex.activity;

import android.graphics.Bitmap;

import com.obbelix.pellemex.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HeadClipActivityTest {
    private DeviceHost device;

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void aWidePhotoIsCutToItsMiddleSquare() throws Exception {
        // The device is created before anything can fail, because tearDown calls stop on it
        // unconditionally.
        device = new DeviceHost();
        HeadClipActivity clip = Robolectric.buildActivity(HeadClipActivity.class).setup().get();
        Bitmap head = clip.cropToSquare(Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888));
        assertEquals(600, head.getWidth());
        assertEquals(600, head.getHeight());
    }
}
