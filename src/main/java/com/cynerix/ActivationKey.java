/*
 * Builds a key string from an 8-character prefix and a 12-character suffix, then appends a
 * checksum made from their two-character hex pieces. With any other lengths, fullKey and checksum
 * stay empty.
 */
package com.cynerix;

public final class ActivationKey {
    public String fullKey = "";
    public String checksum = "";

    public ActivationKey() {
    }

    private static int sumHexPairs(String hex) {
        return HexUtil.sumPair(HexUtil.hexStringToInt(hex.substring(0, 2)), HexUtil.hexStringToInt(hex.substring(2, 4)));
    }

    public ActivationKey(String prefix, String suffix) {
        if (prefix.length() != 8 || suffix.length() != 12) return;
        // The ten hex pieces go through HexUtil.sumPair in five pairs. The results are added and
        // masked to 16 bits before HexUtil.intToHex.
        int sum = HexUtil.sumPair(HexUtil.hexStringToInt(prefix.substring(0, 2)), HexUtil.hexStringToInt(prefix.substring(2, 4)))
                + HexUtil.sumPair(HexUtil.hexStringToInt(prefix.substring(4, 6)), HexUtil.hexStringToInt(prefix.substring(6, 8)))
                + sumHexPairs(suffix.substring(0, 4)) + sumHexPairs(suffix.substring(4, 8)) + sumHexPairs(suffix.substring(8, 12));
        long masked = sum & 0xFFFFL;
        checksum = HexUtil.intToHex((int) masked);
        this.fullKey = prefix + suffix + checksum;
    }
}
