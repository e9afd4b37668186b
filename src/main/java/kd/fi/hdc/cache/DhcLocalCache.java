/*
 * A cache held in this JVM only.
 */
package kd.fi.hdc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 报账工作台本地缓存（当前 JVM 内）
 */
public class DhcLocalCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }
}
