import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// PNG image whose PLTE chunk can be recoloured in place.
public final class PaletteImage
{
    private Image image;
    private byte[] data;
    private int paletteStart;
    private int paletteEnd;
    private int paletteCount;
    private boolean dirty;

    private PaletteImage() {
    }

    public static PaletteImage load(final String s) throws IOException {
        try {
            if (s == null) {
                throw new NullPointerException();
            }
            InputStream resourceAsStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                // The path is read through this class, whose loader holds the game's resources
                // (String's class has none outside a device), so it should start with "/".
                if ((resourceAsStream = PaletteImage.class.getResourceAsStream(s)) == null) {
                    throw new IllegalArgumentException();
                }
                byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                while ((read = resourceAsStream.read()) != -1) {
                    byteArrayOutputStream.write(read);
                }
            }
            catch (Throwable ex) {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    }
                    catch (IOException ex2) {}
                }
                if (resourceAsStream != null) {
                    try {
                        resourceAsStream.close();
                    }
                    catch (IOException ex3) {}
                }
                throw ex;
            }
            try {
                byteArrayOutputStream.close();
            }
            catch (IOException ex4) {}
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                }
                catch (IOException ex5) {}
            }
            final byte[] array;
            if ((array = byteArrayOutputStream.toByteArray()) == null) {
                throw new NullPointerException();
            }
            final PaletteImage paletteImage;
            (paletteImage = new PaletteImage()).data = array;
            paletteImage.parsePalette();
            paletteImage.image = Image.createImage(paletteImage.data, 0, paletteImage.data.length);
            return paletteImage;
        }
        catch (Throwable t) {
            // Rethrows checked exceptions such as IOException, which load declares.
            throw sneakyThrow(t);
        }
    }

    // Rewrites the PLTE chunk CRC after a palette change and rebuilds the image.
    public final Image getImage() {
        if (this.dirty) {
            // The PNG chunk CRC covers the 4-byte type plus the palette data, so it starts 4 bytes
            // before paletteStart. It is written big-endian right after the data.
            final int crc32 = Crc32.crc32(this.data, this.paletteStart - 4, 3 * this.paletteCount + 4);
            this.data[this.paletteEnd] = (byte)(crc32 >>> 24);
            this.data[this.paletteEnd + 1] = (byte)(crc32 >> 16);
            this.data[this.paletteEnd + 2] = (byte)(crc32 >> 8);
            this.data[this.paletteEnd + 3] = (byte)crc32;
            this.image = Image.createImage(this.data, 0, this.data.length);
            this.dirty = false;
            // The old Image and its decoded pixels become garbage here.
            System.gc();
        }
        return this.image;
    }

    /**
     * Colours are 0xRRGGBB. Only the first matching entry is changed, and the image is rebuilt on
     * the next getImage call.
     */
    public final void replaceColor(final int n, final int n2) {
        final byte b = (byte)(n >> 16);
        final byte b2 = (byte)(n >> 8);
        final byte b3 = (byte)n;
        for (int i = 0, n3 = this.paletteStart; i < this.paletteCount; ++i, n3 += 3) {
            if (b == this.data[n3] && b2 == this.data[n3 + 1] && b3 == this.data[n3 + 2]) {
                this.data[n3] = (byte)(n2 >> 16);
                this.data[n3 + 1] = (byte)(n2 >> 8);
                this.data[n3 + 2] = (byte)n2;
                this.dirty = true;
                break;
            }
        }
    }

    // Walks the PNG chunks after the signature until the "PLTE" chunk is found.
    private void parsePalette() {
        int n;
        for (n = 8; this.data[n + 4] != 80 || this.data[n + 5] != 76 || this.data[n + 6] != 84 || this.data[n + 7] != 69; n += this.readInt(n) + 8 + 4) {}
        final int int1 = this.readInt(n);
        // Each palette entry is 3 bytes, RGB.
        this.paletteCount = int1 / 3;
        this.paletteStart = 8 + n;
        this.paletteEnd = n + 8 + int1;
    }

    private int readInt(final int n) {
        return ((this.data[n] & 0xFF) << 24) | ((this.data[n + 1] & 0xFF) << 16) | ((this.data[n + 2] & 0xFF) << 8) | (this.data[n + 3] & 0xFF);
    }

    /**
     * The unchecked cast lets a checked Throwable escape. The return type only lets callers write
     * "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
