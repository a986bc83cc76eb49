/*
 * Recursively converts plain Java maps and lists into EOSMap and EOSList, so nested structures
 * reach scripts through one collection interface.
 */
package com.hp.eos.android.data;

import java.util.List;
import java.util.Map;

/**
 * 集合类对象助手，用来把Java的集合类转换为统一的集合类接口
 *
 */
public class EOSCollectionHelper {

    /**
     * 将Java的对象做一次包装
     *
     * @param obj
     * @return
     */
    public static Object toEOS(Object obj) {
        // Any other value, including null, is returned unchanged.
        Object retObj = obj;
        if (obj instanceof Map) {
            retObj = toEOSMap((Map) obj);
        } else if (obj instanceof List) {
            retObj = toEOSList((List) obj);
        }
        return retObj;
    }

    /**
     * 将Java的Map做一次EOSMap的包装
     *
     * @param map
     * @return
     */
    public static EOSMap toEOSMap(Map<String, Object> map) {
        EOSMap retObj = new EOSMap();
        Object value = null;
        // Keys must be Strings; each value is converted recursively, so a map of lists of maps
        // becomes nested EOSMap and EOSList.
        for (String key : map.keySet()) {
            value = map.get(key);
            retObj.put_value(key, toEOS(value));
        }
        return retObj;
    }

    /**
     * 将Java的数组做一次EOSList的包装
     *
     * @param list
     * @return
     */
    public static EOSList toEOSList(List<Object> list) {
        EOSList retObj = new EOSList();
        for (Object obj : list) {
            // EOSList.add skips null, so null elements disappear: [1, null, 2] becomes a list of
            // size 2.
            retObj.add(toEOS(obj));
        }
        return retObj;
    }
}
