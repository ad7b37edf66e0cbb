/*
 * Static wrappers over fastjson that serialize any object to a JSON string or parse a JSON array
 * string into a typed list.
 */
package com.lannetra.server.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON 转换
 */
public class JsonUtil {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> List<T> toList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    /**
     * JSON 数组串（如 ["/a.png","/b.png"]）转为字符串列表
     */
    public static List<String> convertJsonToList(String json) {
        // This is the same call as toList(json, String.class).
        return JSON.parseArray(json, String.class);
    }
}
