/*
 * Reads every field marked with OperatorLogCompar from an object and from its superclasses into an
 * ordered map. Each key is the annotation's name wrapped in double brackets.
 */
package com.lannetra.server.utils;

import com.lannetra.server.config.OperatorLogCompar;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * 操作日志：把对象中标注了 {@link OperatorLogCompar} 的字段取成 "[[名称消息键]]" -> 值，
 * 用于记录修改前后的内容（显示时 [[...]] 换成对应消息）
 */
public class OperatorBaseUtil {

    public static Map<String, Object> changeValueToMap(Object object) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Unproxying first makes the fields read belong to the real entity rather than to a lazy
        // Hibernate proxy.
        object = Hibernate.unproxy(object);
        // Starts at the concrete class and climbs, so subclass fields come first in the map. A
        // superclass field with the same name key overwrites the value but keeps the earlier
        // position.
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                OperatorLogCompar compar = field.getAnnotation(OperatorLogCompar.class);
                if (compar == null) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(object);
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is left out of the map.
                    continue;
                }
                // Dates are formatted only when the annotation gives a pattern. Null values become
                // an empty string, so the map holds no null.
                if (value instanceof Date && !compar.dateFormat().isEmpty()) {
                    value = new SimpleDateFormat(compar.dateFormat()).format((Date) value);
                }
                map.put("[[" + compar.name() + "]]", value == null ? "" : value);
            }
        }
        return map;
    }
}
