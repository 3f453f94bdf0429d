/*
 * Checks Util's frame transforms on a tiny NV21 frame, and its camera queries against the device
 * the base class sets up.
 */
package com.alvito.vplus;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilTest extends AppTestBase {
    /** A 4x2 NV21 frame: luma 0..7 row by row, then one row of V/U pairs (10,11) (12,13). */
    static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};

    @Test
    public void rotationsMoveLumaAndKeepChromaPairsTogether() {
        // Output row 0 is source column 0 read bottom up (4, 0); with a single chroma row, the 90
        // degree turn keeps the pairs in order.
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, Util.rotateYUV420Degree90(FRAME, 4, 2));
        // The 270 and 180 degree transforms reverse the pair order, because they walk the chroma
        // from the right.
        assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, Util.rotateYUV420Degree270(FRAME, 4, 2));
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}, Util.flipYUV420(FRAME, 4, 2));
    }

    @Test
    public void camerasFollowTheDevice() {
        // The base class gives one back camera, so only id 0 exists until cameras(2) is called.
        assertTrue(Util.hasCamera(0));
        assertFalse(Util.hasCamera(1));
        assertArrayEquals(new String[] {"Back Camera"}, Util.getCameras());
        cameras(2);
        assertTrue(Util.hasCamera(1));
        assertArrayEquals(new String[] {"Back Camera", "Front Camera"}, Util.getCameras());
    }
}
