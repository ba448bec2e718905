final class Crc32
{
    /**
     * The table is built on the first call and shared by all later calls.
     */
    private static int[] crcTable = null;
    
    // Standard CRC-32 (reflected polynomial 0xEDB88320), table built lazily.
    static int crc32(final byte[] array, final int n, int n2) {
        int n3 = -1;
        if (Crc32.crcTable == null) {
            Crc32.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int j = i;
                for (int k = 0; k < 8; ++k) {
                    j = ((j & 0x1) == 0x1) ? (-306674912 ^ j >>> 1) : (j >>> 1);
                }
                Crc32.crcTable[i] = j;
            }
        }
        n2 += n;
        for (int l = n; l < n2; ++l) {
            n3 = (Crc32.crcTable[(n3 ^ array[l]) & 0xFF] ^ n3 >>> 8);
        }
        // The register starts at all ones and is inverted at the end. The result is returned as a
        // signed int.
        return ~n3;
    }
}
