/*
 * Static string checks and formatting helpers. The validators return false for null, isJson relies
 * on fastjson's parser, and the size and duration formatters pass their work to SizeConverter and
 * TimeUtil.
 */
package com.lannetra.server.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(Object str) {
        // The literal text "null" counts as empty; a non-null object that is not a String is never
        // empty.
        return str == null || "".equals(str) || "null".equals(str);
    }

    public static boolean isInteger(String str) {
        // Allows a leading sign and any number of digits, so a match may still be too large for
        // int or long.
        return str != null && str.matches("[-+]?\\d+");
    }

    public static boolean isDouble(String str) {
        // Needs digits before the point: "1.5" and "-3" match, ".5" and "1." do not.
        return str != null && str.matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static boolean isEmail(String str) {
        // The part after @ must contain at least one dot, so a domain without a dot does not
        // match.
        return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * 是否为 JSON 对象串（数组不算）
     */
    public static boolean isJson(String str) {
        try {
            // Null, arrays and scalars give false, and parse errors are caught as false.
            return JSON.parse(str) instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean match(String regex, String str) {
        // The regex is compiled on every call and must match the whole string.
        return str != null && Pattern.compile(regex).matcher(str).matches();
    }

    public static String strip(String str, String stripChars) {
        // A null stripChars strips whitespace, following Commons Lang.
        return org.apache.commons.lang3.StringUtils.strip(str, stripChars);
    }

    /**
     * 字节数转为可读大小，如 1.5GB
     */
    public static String HumanFilesize(long bytes) {
        // Example: 1610612736 bytes becomes 1.5GB; the long is narrowed to float, so very large
        // counts lose precision.
        return SizeConverter.BTrim.convert(bytes);
    }

    /**
     * 秒数转为 天/小时/分钟/秒
     */
    public static String praseFromLong2DHMSString(long seconds) {
        return TimeUtil.duration(seconds);
    }

    /**
     * 取出 start 与 end（正则）之间的全部内容；withDelimiters 为 true 时连同分隔符一起返回
     */
    public static List<String> getStrContainData(String str, String start, String end, boolean withDelimiters) {
        List<String> result = new ArrayList<>();
        // start and end are regex fragments, so metacharacters must be escaped. The lazy group
        // takes the shortest span and "." does not cross line breaks; for example, start \[ and
        // end \] on "[a][b]" give a and b.
        Matcher m = Pattern.compile(start + "(.*?)" + end).matcher(str);
        while (m.find()) {
            result.add(withDelimiters ? m.group(0) : m.group(1));
        }
        return result;
    }
}
