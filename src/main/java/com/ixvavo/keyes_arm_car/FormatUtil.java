/*
 * Turns raw byte arrays into printable hex for log lines, one byte at a time.
 */
package com.ixvavo.keyes_arm_car;

/**
 * Formats the bytes that go to and come from the car for the log.
 */
public class FormatUtil {

    /**
     * The bytes as hex text, two upper-case digits each. For example, "S" gives "53".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // With %02X each byte prints as exactly two digits, and a negative byte prints
            // unsigned, so -1 gives FF. An empty array yields an empty string.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
