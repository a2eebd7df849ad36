/*
 * Static helpers over java.util.Map: null/empty tests, key conversion to strings through Strings,
 * prefix filtering and prefixing of keys, size-checked equality with optional recursion, default
 * insertion, and lenient typed lookups. Methods that build a result use a new HashMap and leave
 * their input unchanged, except emptyIfNull, which returns a non-null input itself.
 * insertMissingKeys and putEntriesWithPrefix write into the map passed in.
 */
package com.ec.revn.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public final class Maps {
    public static boolean isNullOrEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    private Maps() {}

    public static <TKey, TValue> Map<TKey, TValue> emptyIfNull(final Map<TKey, TValue> map) {
        // A fresh map is created on each call, so writes to one returned empty map are not seen by
        // later callers.
        if(map == null) return new HashMap<TKey,TValue>();
        else return map;
    }

    public static <TValue> Map<String, TValue> convertKeysToString(Map<?, ? extends TValue> map) {
        Map<String, TValue> result = new HashMap<String, TValue>();
        // If two keys convert to the same string, the entry met later in iteration order wins.
        for (Map.Entry<?, ? extends TValue> entry : map.entrySet()) {
            result.put(Strings.toString(entry.getKey()), entry.getValue());
        }
        return result;
    }

    public static Map<String, String> convertToStringMap(Map<?, ?> map) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(Strings.toString(entry.getKey()), Strings.safeToString(entry.getValue()));
        }
        return result;
    }

    /**
     * With keepPrefix false the prefix is stripped, so prefix "arg." turns key "arg.x" into "x".
     * Keys without the prefix are dropped, and an empty prefix keeps every entry.
     */
    public static <TValue> Map<String, TValue> getEntriesWithPrefix(
            Map<String, ? extends TValue> fromMap, String prefix, boolean keepPrefix) {

        Map<String, TValue> result = new HashMap<String, TValue>();
        for (Object argNameObj : fromMap.keySet()) {
            String argName = (String) argNameObj;
            if (argName.startsWith(prefix)) {
                result.put((keepPrefix) ? argName : argName.substring(prefix.length()), fromMap.get(argNameObj));
            }
        }
        return result;
    }

    public static Map<String, String> getEntriesStrWithPrefix(Map<String, ?> fromMap, String prefix,
                                                              boolean keepPrefix) {

        Map<String, String> result = new HashMap<String, String>();
        for (Object argNameObj : fromMap.keySet()) {
            String argName = (String) argNameObj;
            if (argName.startsWith(prefix)) {
                result.put((keepPrefix) ? argName : argName.substring(prefix.length()), Strings
                        .toString(fromMap.get(argNameObj)));
            }
        }
        return result;
    }

    /**
     * Adds the prefix to every key and overwrites any entry in toMap with the same name; this is
     * the inverse of getEntriesWithPrefix with keepPrefix false.
     */
    public static <TValue> void putEntriesWithPrefix(Map<String, ? extends TValue> fromMap,
                                                     Map<String, TValue> toMap, String prefix) {

        for (Object argNameObj : fromMap.keySet()) {
            String argName = prefix + (String) argNameObj;
            toMap.put(argName, fromMap.get(argNameObj));
        }
    }

    public static boolean equals(Map map1, Map map2) {
        return equals(map1, map2, false);
    }

    /**
     * Identity and then null and size are checked first. A non-recursive comparison hands off to
     * an AbstractMap's own equals; otherwise each key of map1 is looked up in map2 and the values
     * are compared with ObjectHelper.equals.
     */
    public static boolean equals(Map map1, Map map2, boolean recursive) {
        if (map1 == map2)
            return true;
        if (map1 == null || map2 == null)
            return false;
        if (map1.size() != map2.size())
            return false;

        if (map1 instanceof AbstractMap && !recursive)
            return map1.equals(map2);
        if (map2 instanceof AbstractMap && !recursive)
            return map2.equals(map1);

        for (Object key : map1.keySet()) {
            Object value1 = map1.get(key);
            Object value2 = map2.get(key);
            if (!ObjectHelper.equals(value1, value2)) {
                boolean notEqualItemFound = true;
                // In recursive mode, nested maps that fail plain equality are compared again entry
                // by entry before the pair counts as different.
                if (recursive && value1 instanceof Map && value2 instanceof Map)
                    notEqualItemFound = !equals((Map) value1, (Map) value2, true);

                if (notEqualItemFound)
                    return false;
            }
        }

        return true;
    }

    public static <TKey, TValue> void insertMissingKeys(Map<TKey, TValue> map, TKey... keys) {
        insertMissingKeys(map, null, keys);
    }

    /**
     * Only absent keys are filled; a key already present, even one mapped to null, keeps its
     * value. The keys array is checked for null before the map.
     */
    public static <TKey, TValue> void insertMissingKeys(Map<TKey, TValue> map, TValue defaultValue,
                                                        TKey... keys) {
        Guard.ensureArgumentIsNotNull("keys", keys);
        Guard.ensureArgumentIsNotNull("map", map);

        for (TKey key : keys) {
            if (!map.containsKey(key)) {
                map.put(key, defaultValue);
            }
        }
    }

    /**
     * An Integer is returned as is. Any other non-null value goes through Strings.toString and is
     * parsed, and a parse failure keeps defaultValue: "12" gives 12, while "12.5" gives the
     * default.
     */
    public static <TKey> Integer getInteger(Map<TKey, ?> map, TKey key, Integer defaultValue) {
        Guard.ensureArgumentIsNotNull("map", map);
        Guard.ensureArgumentIsNotNull("key", key);

        Integer result = defaultValue;

        Object resultObj = map.get(key);
        if (resultObj instanceof Integer)
            result = (Integer) resultObj;
        else if (resultObj != null) {
            String resultStr = Strings.toString(resultObj);
            try {
                result = Integer.parseInt(resultStr);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Unlike getInteger, a non-null value never falls back to the default, because
     * Boolean.parseBoolean gives false for anything but "true" in any case; "yes" gives false.
     */
    public static <TKey> Boolean getBoolean(Map<TKey, ?> map, TKey key, Boolean defaultValue) {
        Guard.ensureArgumentIsNotNull("map", map);
        Guard.ensureArgumentIsNotNull("key", key);

        Boolean result = defaultValue;

        Object resultObj = map.get(key);
        if (resultObj instanceof Boolean)
            result = (Boolean) resultObj;
        else if (resultObj != null) {
            String resultStr = Strings.toString(resultObj);
            try {
                result = Boolean.parseBoolean(resultStr);
            } catch (Exception e) {
            }
        }

        return result;
    }
}
