/*
 * Static helpers that convert between bytes, ints and hex or bit strings. Hex parsing upper-cases
 * the text and looks each character up in "0123456789ABCDEF", and odd-length input gets a leading
 * zero. Byte order differs: shortToBytes, longToBytes and bytesToIntLE are little-endian, while
 * intToBytesBE is big-endian.
 */
package com.cynerix;

public final class HexUtil {

    public static boolean isEmpty(String str) {
        return str == null || "".equalsIgnoreCase(str);
    }

    /**
     * Pads with four zeros, then keeps the last four characters. For example, 0x1A gives "00001a"
     * → "001a". Larger values keep only the low four digits, and -1 gives "ffff".
     */
    public static String toHex4(int i) {
        String str = "0000" + Integer.toHexString(i);
        int length = str.length();
        return str.substring(length - 4, length);
    }

    private static final byte[] HEX_CHARS = "0123456789ABCDEF".getBytes();
    public static String bytesToHexString(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer(bytes.length);
        for (int i=0; i<bytes.length; i++) {
            // Masking with 0xFF turns negative bytes into 0–255, so 0xAB gives "ab" rather than a
            // sign-extended string. A single digit gets a leading 0, so 0x05 becomes "05".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() < 2) {
                stringBuffer.append(0);
            }
            stringBuffer.append(hex.toUpperCase());
        }
        return stringBuffer.toString();
    }

    /**
     * For example, (0x12, 0xAB) gives 4779. Masking low stops a negative low byte from
     * subtracting, and the final mask gives (0xFF, 0x00) as 65280.
     */
    public static int toUnsignedShort(byte high, byte low) {
        return ((high << 8) + (low & 255)) & 0xffff;
    }

    public static byte hexStringToByte(String hex) {
        char [] chars = hex.toUpperCase().toCharArray();
        // Only chars[0] and chars[1] are read: "a5" becomes "A5" → 10 << 4 | 5 = 0xA5.
        byte high = (byte)"0123456789ABCDEF".indexOf(chars[0]);
        byte low = (byte)"0123456789ABCDEF".indexOf(chars[1]);
        return (byte) (high << 4 | low);
    }

    public static byte[] hexStringToBytes(String hex){
        if(hex==null||hex.equals("")){
            return null;
        }

        hex = hex.toUpperCase();
        // For example, "ABC" becomes "0ABC" and yields {0x0A, 0xBC}.
        if (hex.length() % 2 != 0) hex = "0"+hex;       //高位补0

        int len = (hex.length() / 2);
        char[] hexChars = hex.toCharArray();
        byte[] bytes = new byte[len];
        for(int i = 0; i < len; i++){
            bytes[i] = (byte) ((byte)"0123456789ABCDEF".indexOf(hexChars[i * 2]) << 4| (byte)"0123456789ABCDEF".indexOf(hexChars[i * 2 + 1]));
        }
        return bytes;
    }

    public static String encodeHex(byte[] data) {
        int l = data.length;
        byte[] out = new byte[l << 1];
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the shift keeps sign bits out of the index. 0xAB gives 0xA0 >> 4 = 10
            // → 'A', then 0x0B → 'B'.
            out[j++] = HEX_CHARS[(0xF0 & data[i]) >> 4];
            out[j++] = HEX_CHARS[0x0F & data[i]];
        }
        return new String(out);
    }

    public static int hexStringToInt(String hex) {
        // Sums digit × 16^position in double arithmetic, then truncates to int. For example, "1F"
        // gives 1×16 + 15 = 31; a leading pad zero adds nothing.
        if (hex.toUpperCase().length() % 2 != 0) {
            hex = "0"+hex.toUpperCase();
        } else {
            hex = hex.toUpperCase();
        }
        int numAdd = 0;
        int k = hex.length();
        for (int index = 0; index<k; index++ ) {
            byte digit = (byte)"0123456789ABCDEF".indexOf(hex.charAt(index));
            numAdd = (int) (numAdd + Math.pow(16, k - index - 1) * digit);
        }
        return numAdd;
    }

    public static int bytesToHexInt(byte[] bytes) {
        // Evaluates the bytes as one big-endian hex number, so {0x01, 0x00} becomes "0100" → 256.
        String hex = HexUtil.encodeHex(bytes);

        if (hex.length() % 2 != 0) {
            hex = "0"+hex;
        }
        int numAdd = 0;
        int k = hex.length();
        for (int index = 0; index<k; index++ ) {
            byte digit = (byte)"0123456789ABCDEF".indexOf(hex.charAt(index));
            numAdd = (int) (numAdd + Math.pow(16, k - index - 1) * digit);
        }
        return numAdd;
    }


    /**
     * Most significant bit first, and each bit is masked after shifting so sign extension cannot
     * leak in. For example, (byte)0x05 gives "00000101".
     */
    public static String byteToBitString(byte b) {
        return ""
                +(byte)((b >> 7) & 0x1) +
                (byte)((b >> 6) & 0x1) +
                (byte)((b >> 5) & 0x1) +
                (byte)((b >> 4) & 0x1) +
                (byte)((b >> 3) & 0x1) +
                (byte)((b >> 2) & 0x1) +
                (byte)((b >> 1) & 0x1) +
                (byte)((b >> 0) & 0x1);
    }

    public static byte intToByte(int value) {

        return (byte) (value & 0xff);
    }

    /**
     * Low 16 bits in little-endian order: 0x1234 gives {0x34, 0x12}, and higher bits are dropped.
     */
    public static byte[] shortToBytes(int value) {
        byte src[] = new byte[2];
        src[1] = (byte) (value >> 8);
        src[0] = (byte) value;

        return src;
    }

    /**
     * Low 32 bits in little-endian order: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] longToBytes(long value) {
        byte src[] = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);

        return src;
    }

    //小端模式  低字节在最左
    public static int bytesToIntLE(byte[] src) {
        int value;
        // Needs at least four bytes. For example, {0x78, 0x56, 0x34, 0x12} gives 0x12345678, and
        // each mask stops a sign-extended byte from overwriting the bytes above it.
        value = (int) ((src[3] << 24) & 0xFF000000
                | (src[2] << 16) & 0x00FF0000
                | (src[1] << 8) & 0x0000FF00
                | (src[0] << 0) & 0x000000FF);

        return value;
    }

    /**
     * Same as bytesToHexString, but null gives "" (a reply without data).
     */
    public static String toHex(byte[] bytes) {
        return bytes == null ? "" : bytesToHexString(bytes);
    }

    /**
     * Four bytes, big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] intToBytesBE(Integer value) {
        int v = value;
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static int sumPair(int a, int b) {
        return a + b;
    }

    /**
     * Four uppercase digits of the low 16 bits, e.g. 0x1A gives "001A".
     */
    public static String intToHex(int i) {
        return toHex4(i).toUpperCase();
    }

    /**
     * True for a non-empty string of hex digits only.
     */
    public static boolean isHexString(String str) {
        return !isEmpty(str) && str.matches("[0-9a-fA-F]+");
    }

}
