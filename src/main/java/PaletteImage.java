/*
 * Loads a palette-based PNG resource into memory, finds its PLTE chunk and lets callers recolour
 * palette entries directly in the raw bytes. load reads the whole resource, records the palette
 * offsets through parsePalette and decodes the first Image. replaceColor only edits bytes and sets
 * a dirty flag. The next getImage rewrites the chunk CRC, decodes a new Image and clears the flag,
 * so a colour change shows only after getImage is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// PNG image whose PLTE chunk can be recoloured in place.
public final class PaletteImage
{
    private Image image;
    private byte[] data;
    /**
     * paletteStart is the first RGB byte of the PLTE data, paletteEnd is the offset of the chunk
     * CRC right after that data, and paletteCount is the number of three-byte entries.
     */
    private int paletteStart;
    private int paletteEnd;
    private int paletteCount;
    /**
     * Set when palette bytes change; the cached image and the stored CRC are stale until getImage
     * runs.
     */
    private boolean dirty;

    private PaletteImage() {
    }

    public static PaletteImage load(final String path) throws IOException {
        try {
            if (path == null) {
                throw new NullPointerException();
            }
            InputStream resourceAsStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                // The path is read through this class, whose loader holds the game's resources
                // (String's class has none outside a device), so it should start with "/".
                if ((resourceAsStream = PaletteImage.class.getResourceAsStream(path)) == null) {
                    // A missing resource surfaces as IllegalArgumentException and a null path as
                    // NullPointerException, both passed on through sneakyThrow.
                    throw new IllegalArgumentException();
                }
                byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                // Copies one byte at a time until end of stream, so the whole file is held in
                // memory.
                while ((read = resourceAsStream.read()) != -1) {
                    byteArrayOutputStream.write(read);
                }
            }
            catch (Throwable ex) {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    }
                    catch (IOException ignored) {}
                }
                if (resourceAsStream != null) {
                    try {
                        resourceAsStream.close();
                    }
                    catch (IOException ignored) {}
                }
                throw ex;
            }
            try {
                byteArrayOutputStream.close();
            }
            catch (IOException ignored) {}
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                }
                catch (IOException ignored) {}
            }
            final byte[] bytes = byteArrayOutputStream.toByteArray();
            if (bytes == null) {
                throw new NullPointerException();
            }
            final PaletteImage paletteImage = new PaletteImage();
            paletteImage.data = bytes;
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
            // The CRC covers the four type bytes just before paletteStart plus the palette data,
            // and is stored big-endian at paletteEnd, the layout PNG requires.
            final int crc = Crc32.crc32(this.data, this.paletteStart - 4, 3 * this.paletteCount + 4);
            this.data[this.paletteEnd] = (byte)(crc >>> 24);
            this.data[this.paletteEnd + 1] = (byte)(crc >> 16);
            this.data[this.paletteEnd + 2] = (byte)(crc >> 8);
            this.data[this.paletteEnd + 3] = (byte)crc;
            this.image = Image.createImage(this.data, 0, this.data.length);
            this.dirty = false;
            System.gc();
        }
        return this.image;
    }

    public final void replaceColor(final int oldColor, final int newColor) {
        // Colours are 0xRRGGBB ints; only the first matching palette entry is changed, and if
        // nothing matches, no byte or flag changes.
        final byte red = (byte)(oldColor >> 16);
        final byte green = (byte)(oldColor >> 8);
        final byte blue = (byte)oldColor;
        for (int i = 0, offset = this.paletteStart; i < this.paletteCount; ++i, offset += 3) {
            if (red == this.data[offset] && green == this.data[offset + 1] && blue == this.data[offset + 2]) {
                this.data[offset] = (byte)(newColor >> 16);
                this.data[offset + 1] = (byte)(newColor >> 8);
                this.data[offset + 2] = (byte)newColor;
                this.dirty = true;
                break;
            }
        }
    }

    // Walks the PNG chunks after the signature until the "PLTE" chunk is found.
    private void parsePalette() {
        int offset;
        // Each chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC, hence the step of
        // length + 12, starting after the 8-byte signature.
        for (offset = 8; this.data[offset + 4] != 'P' || this.data[offset + 5] != 'L' || this.data[offset + 6] != 'T' || this.data[offset + 7] != 'E'; offset += this.readInt(offset) + 8 + 4) {}
        final int length = this.readInt(offset);
        // Example: a 48-byte palette whose chunk starts at 33 gives 16 entries, data from 41 and
        // the CRC at 89.
        this.paletteCount = length / 3;
        this.paletteStart = 8 + offset;
        this.paletteEnd = offset + 8 + length;
    }

    private int readInt(final int offset) {
        // Reads a big-endian 32-bit value; masking with 0xFF keeps each byte from sign-extending.
        return ((this.data[offset] & 0xFF) << 24) | ((this.data[offset + 1] & 0xFF) << 16) | ((this.data[offset + 2] & 0xFF) << 8) | (this.data[offset + 3] & 0xFF);
    }

    /**
     * Erasure makes the cast unchecked, so any Throwable, checked or not, is thrown unchanged; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
