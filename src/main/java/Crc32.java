/**
 * Computes the CRC-32 of a byte range, building the 256-entry lookup table on the first call and
 * reusing it on later calls.
 */
final class Crc32
{
    private static int[] crcTable = null;
    
    // Standard CRC-32 (reflected polynomial 0xEDB88320), table built lazily.
    static int crc32(final byte[] data, final int offset, final int length) {
        // The register starts at all ones and is inverted on return, so an empty range (length 0)
        // yields 0.
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int value = i;
                for (int k = 0; k < 8; ++k) {
                    value = ((value & 0x1) == 0x1) ? (0xEDB88320 ^ value >>> 1) : (value >>> 1);
                }
                crcTable[i] = value;
            }
        }
        for (int i = offset; i < offset + length; ++i) {
            crc = (crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8);
        }
        return ~crc;
    }
}
