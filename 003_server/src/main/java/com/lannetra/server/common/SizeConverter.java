/*
 * Each constant fixes the unit its input is in, as an index into UNITS. format divides by 1024
 * until the value is below 1024 or the unit reaches PB.
 */
package com.lannetra.server.common;

import java.util.Locale;

/**
 * 容量单位换算：按 1024 进位到合适的单位。xxTrim 表示输入以 xx 为单位，结果去掉小数末尾的 0
 */
public enum SizeConverter {
    BTrim(0), MBTrim(2), GBTrim(3);

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private final int unit;

    SizeConverter(int unit) {
        this.unit = unit;
    }

    public String convert(float size) {
        return format(size, unit, true);
    }

    public static String convertBytes(float size, boolean trim) {
        return format(size, 0, trim);
    }

    private static String format(float size, int unit, boolean trim) {
        double value = size;
        // Example: MBTrim.convert(1536) starts at MB, divides once to 1.5 and gives 1.5GB;
        // convertBytes(2048, true) gives 2KB. Negative sizes scale by their absolute value.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = String.format(Locale.ROOT, "%.2f", value);
        if (trim) {
            // Removes trailing zeros and a bare point: "1.50" becomes "1.5", "100.00" becomes
            // "100".
            text = text.replaceAll("\\.?0+$", "");
        }
        return text + UNITS[unit];
    }
}
