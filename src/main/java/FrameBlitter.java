import javax.microedition.lcdui.Graphics;

/**
 * FrameBlitter - Draws solid color blocks from a cached RGB pixel array.
 *
 * Uses Graphics.drawRGB() on a buffer that is refilled only when the color changes.
 */
public final class FrameBlitter {
    private static int width = 240;
    private static int height = 320;
    private static int[] pixels = new int[width * (height >> 2)];

/**
 * Draw a w x h block of the given color at the top-left corner; x and y are not used.
 * Blocks too large for the buffer are drawn as four horizontal strips.
 */
public static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
        int stripHeight;
        int quarterHeight;
        boolean drawInStrips;

        drawInStrips = false;
        quarterHeight = height >> 2;
        // The buffer holds only a quarter screen (240 x 80 = 19200 pixels), so a full-width block
        // taller than 80 rows, or any block with more pixels than the buffer, is drawn in strips.
        if (h > quarterHeight && w == width || w * h > pixels.length) {
            drawInStrips = true;
        }

        // The buffer is refilled only when the color differs from GameCanvas.lastFillColor, so
        // nothing else may write to pixels without also updating that field.
        if (GameCanvas.lastFillColor != color) {
            // The whole buffer is filled, not just w * h entries, so any later block up to the
            // buffer size is already uniform.
            fillPixels(pixels, color, width * quarterHeight);
            GameCanvas.lastFillColor = color;
        }

        if (drawInStrips) {
            for (int i = 0; i < 4; i++) {
                stripHeight = (h + 3) >> 2;
                // Every strip reads from offset 0 with scan length w, so each strip needs w * ((h
                // + 3) >> 2) pixels, not w * h. The last strip takes the rows that are left.
                g.drawRGB(pixels, 0, w, 0, stripHeight * i, w, Math.min(stripHeight, h - stripHeight * i), true);
            }
        } else {
            // processAlpha is true, so the alpha byte of color decides transparency.
            g.drawRGB(pixels, 0, w, 0, 0, w, h, true);
        }
    }

/**
 * Fill the first count entries of the pixel array with color, unrolled in
 * batches of 1000, then blocks of 100, then runs of 10, then single entries.
 */
private static void fillPixels(int[] dst, int color, int count) {
        int batchCount, blockEnd, tail, i, offset;

        // For the usual count of 19200, batchCount is 19000, blockEnd below is 19200 and no runs
        // of 10 or single entries remain.
        batchCount = (count / 1000) * 1000;
        // The nine extra steps in the body plus the loop step move i by 1000 per pass, covering
        // ten blocks of 100.
        for (i = 0; i < batchCount; i += 100) {
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
            i += 100;
            fillBlock(dst, i, color);
        }

        // This rounds the remainder after the batches down to a multiple of 100, for example 19200
        // - 19000 = 200, giving two blocks.
        blockEnd = batchCount + (count - batchCount) / 100 * 100;
        for (i = batchCount; i < blockEnd; i += 100) {
            fillBlock(dst, i, color);
        }

        // This leaves fewer than 10 entries for the single-entry loop.
        tail = blockEnd + (count - blockEnd) / 10 * 10;
        for (i = blockEnd; i < tail; i += 10) {
            offset = i;
            dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
            dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        }

        for (i = tail; i < count; i++) {
            dst[i] = color;
        }
    }

/**
 * Write color into the 100 entries starting at offset.
 */
private static void fillBlock(int[] dst, int offset, int color) {
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color;
        dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset++] = color; dst[offset] = color;
    }
}
