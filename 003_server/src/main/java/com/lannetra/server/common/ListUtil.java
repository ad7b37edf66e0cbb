/*
 * Drops maps that repeat another map's value under the given key and keeps the last map for each
 * value, returned in HashMap order rather than input order.
 */
package com.lannetra.server.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * 描述：工具类
 *
 **/
public class ListUtil {
    /**
     * 根据map中某个key去除重复的Map
     *
     * @param originMapList origin map list
     * @param key key
     * @return list map list
     */
    public static List deleteDuplicatedMapFromListByKeys(List<Map> originMapList,String key) {
        // Null or empty input yields null.
        if (CollectionUtils.isEmpty(originMapList)){
            return null;
        }
        Map tempMap = new HashMap<String,String>();//在hashmap中以key的hashcode作为map的key值，过滤掉重复的key
        for (Map originMap : originMapList){
            String objHashCode = "";
            // A missing or null value counts as empty, so all such maps collapse into one.
            String value = originMap.get(key)!=null ? originMap.get(key).toString() : "" ;
            objHashCode += value.hashCode();
            tempMap.put(objHashCode,originMap);
        }
        List valueList = new ArrayList(tempMap.values());
        return valueList;
    }


}
