/*
 * Immutable identifier kept as raw bytes, built from text by parse or from scan data by fromBytes.
 * Equality compares the bytes, length included, so a parsed decimal (two bytes) equals only a
 * two-byte field from the data.
 */
package com.evlabex.sdk.beacon;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * One identifier of a beacon: a 16-byte UUID or a short number, kept as its bytes.
 */
public class Identifier {

    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    private static final Pattern DECIMAL = Pattern.compile("[0-9]{1,5}");

    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    /**
     * Takes a dashed UUID in any case, or a decimal number up to 65535.
     */
    public static Identifier parse(String text) {
        // A null text fails both tests and ends in the exception below.
        if (text != null && UUID.matcher(text).matches()) {
            String hex = text.replace("-", "");
            byte[] bytes = new byte[16];
            for (int i = 0; i < bytes.length; i++) {
                // Two hex digits make one byte, so the 32 digits left after removing the four
                // dashes fill 16 bytes.
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new Identifier(bytes);
        }
        // Five digits could reach 99999, so the value is also checked: "65535" gives bytes 0xFF
        // 0xFF, while "65536" is rejected.
        if (text != null && DECIMAL.matcher(text).matches() && Integer.parseInt(text) <= 0xFFFF) {
            return new Identifier(BeaconLayout.longToByteArray(Integer.parseInt(text), 2));
        }
        throw new IllegalArgumentException("not a uuid or a number: " + text);
    }

    /**
     * The identifier held in data[start..end], both ends included.
     */
    public static Identifier fromBytes(byte[] data, int start, int end) {
        return new Identifier(Arrays.copyOfRange(data, start, end + 1));
    }

    public int toInt() {
        // The value is read as unsigned, so bytes 0xFF 0xFF give 65535, not -1; longer values keep
        // only their low 32 bits.
        return new BigInteger(1, value).intValue();
    }

    /**
     * A 16-byte identifier as a lower-case dashed UUID, any other as its decimal number.
     */
    @Override
    public String toString() {
        if (value.length != 16) {
            return new BigInteger(1, value).toString();
        }
        // Zero-padded to 32 digits so that leading zero bytes stay in the uuid.
        String hex = String.format("%032x", new BigInteger(1, value));
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
