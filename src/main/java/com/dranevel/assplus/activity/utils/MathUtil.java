package com.dranevel.assplus.activity.utils;

/**
 * Number helpers.
 */
public class MathUtil {

    /**
     * True when the whole text is a number: digits, with an optional leading minus and an
     * optional decimal part ("12", "-3", "4.5"). Null, empty text or any other character give false.
     */
    public static boolean isNumeric(String str) {
        // matches() needs the whole text to match, so "1e3", "+1", ".5" and "1." all give false.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }
}
