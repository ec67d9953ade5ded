/*
 * Turns a hex string into bytes, two characters each, and combines each byte with a key byte
 * chosen by its position before building a String.
 */
package app.p2p;

public abstract class XorHexDecoder {
    // XOR key bytes (placeholder)
    public static final byte[] xorKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Decodes a hex string and XORs each byte with the repeating 21-byte key.
    public static String decodeHex(String data) {
        int length = data.length();
        // An odd-length input drops its last character, because only length / 2 pairs are read.
        int keyLength = length / 2;
        byte[] decoded = new byte[keyLength];
        for (int i = 0; i < keyLength; i++) {
            int high = Character.digit(data.charAt(i * 2), 16);
            int low = Character.digit(data.charAt((i * 2) + 1), 16);
            // For "4a", the high digit 4 and low digit 10 give 0x4a. The key index wraps at 21, so
            // byte 21 reuses key byte 0.
            decoded[i] = (byte) ((byte) (((low | (high << 4)) ^ (xorKey[i % 21] & 255)) & 255));
        }
        return new String(decoded, kotlin.text.Charsets.UTF_8);
    }
}
