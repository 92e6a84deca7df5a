/*
 * Unit labels plus small helpers for date formats and blank checks.
 */
package com.lanlaren.FancyFeats.utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class UserInterfaceUtils {

    public static final String WEIGHT_UNITS_KG = "kg";
    public static final String WEIGHT_UNITS_GRAMS = "g";
    public static final String HEIGHT_UNITS_CM = "cm";

    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        // Builds a fresh formatter on each call, in the device's default locale, so callers never
        // share its mutable state.
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static boolean isNotBlank(String text) {
        // Text made only of whitespace counts as blank.
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isNotBlank(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
