package com.dallemex.mpi.tlv;

/**
 * Hex text of byte data.
 */
public final class HexUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * Upper-case hex, two digits a byte, no separators, e.g. "0A1B".
     */
    public static String bytesToHexStrings(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift drops sign extension, so byte 0xFF gives "FF" rather than a
            // negative index.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
