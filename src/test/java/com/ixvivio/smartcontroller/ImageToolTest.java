/*
 * Calls ImageTool.debayer, setGamma and resize on small 8x8 buffers and checks single output
 * bytes. As used here, debayer takes the raw input, the output, an optional histogram, the width,
 * the height, and a code: 0 for the 8-bit input and 2 for the 16-bit one. It then takes a Bayer
 * code, -1 where none applies, and a histogram flag. Gamma is static state, so it is put back to
 * 50 in a finally block.
 */
package com.ixvivio.smartcontroller;

import com.ixvivio.smartcontroller.Entity.ImageTool;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The imagetool rules the preview's frames and histogram rest on. */
public class ImageToolTest extends AppTestBase {
    private static final int W = 8, H = 8;

    @Test
    public void debayerFindsRedForEachBayerCode() {
        // Where the red sites of codes 0..3 (RG, BG, GR, GB) start in the 2x2 cell.
        int[][] redSite = {{0, 0}, {1, 1}, {1, 0}, {0, 1}};
        // For each code only that code's red sites are set to 200, so a correct debayer gives red
        // 200 and blue 0.
        for (int code = 0; code < 4; code++) {
            byte[] raw = new byte[W * H];
            for (int y = redSite[code][1]; y < H; y += 2) {
                for (int x = redSite[code][0]; x < W; x += 2) {
                    raw[y * W + x] = (byte) 200;
                }
            }
            byte[] bgr = new byte[W * H * 3];
            ImageTool.debayer(raw, bgr, null, W, H, 0, code, 0);
            // Pixel (3,3) in 3-byte BGR: (3*8+3)*3 = 81, red at +2 and blue at +0; an inner pixel,
            // away from any edge.
            int i = (3 * W + 3) * 3;
            assertEquals("red of code " + code, 200, bgr[i + 2] & 0xFF);
            assertEquals("blue of code " + code, 0, bgr[i] & 0xFF);
        }
    }

    @Test
    public void monoAndRaw16AreGrayAndGammaShapesThem() {
        byte[] raw16 = new byte[W * H * 2];
        for (int i = 0; i < W * H; i++) {
            raw16[2 * i] = 0x7F; // the low byte is dropped
            // The high byte, 64, is what ends up as the gray level.
            raw16[2 * i + 1] = 64;
        }
        byte[] gray = new byte[W * H];
        ImageTool.debayer(raw16, gray, null, W, H, 2, -1, 0);
        // With gamma 50, the value restored at the end, the level passes through as 64; 100 raises
        // it and 1 lowers it.
        assertEquals(64, gray[0]);
        try {
            ImageTool.setGamma(100);
            ImageTool.debayer(raw16, gray, null, W, H, 2, -1, 0);
            assertTrue("brighter", (gray[0] & 0xFF) > 64);
            ImageTool.setGamma(1);
            ImageTool.debayer(raw16, gray, null, W, H, 2, -1, 0);
            assertTrue("darker", gray[0] < 64);
        } finally {
            ImageTool.setGamma(50);
        }
    }

    @Test
    public void histogramImageOnlyWithItsFlag() {
        byte[] raw = new byte[W * H];
        Arrays.fill(raw, (byte) 100);
        // A 256x256 RGBA image, 4 bytes per pixel.
        byte[] hist = new byte[256 * 256 * 4];
        ImageTool.debayer(raw, new byte[W * H], hist, W, H, 0, -1, 0);
        // With the flag at 0 the histogram buffer is left all zero.
        assertArrayEquals(new byte[hist.length], hist);
        ImageTool.debayer(raw, new byte[W * H], hist, W, H, 0, -1, 1);
        // RGBA: a translucent background, and the one full column (100) peaks at the top row.
        assertEquals(160, hist[3] & 0xFF);
        assertEquals(255, hist[100 * 4] & 0xFF);
        assertEquals(255, hist[100 * 4 + 3] & 0xFF);
        assertEquals(255, hist[(255 * 256 + 50) * 4 + 3] & 0xFF); // empty levels lie on the bottom
    }

    @Test
    public void resizeGivesANewFrameOfTheAskedSize() {
        byte[] in = {0, 0, (byte) 200, (byte) 200, 0, 0, (byte) 200, (byte) 200};
        // A 4x2 one-channel frame halved to 2x1, each output from equal-valued inputs, gives 0 and
        // 200. A 4x2 RGB frame to 6x4 gives 6*4*3 = 72 bytes.
        assertArrayEquals(new byte[]{0, (byte) 200}, ImageTool.resize(in, 4, 2, 2, 1, 8, 1));
        assertEquals(6 * 4 * 3, ImageTool.resize(new byte[4 * 2 * 3], 4, 2, 6, 4, 8, 3).length);
    }
}
