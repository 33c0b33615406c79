/*
 * Static helpers convert between JSON text and Java objects with fastjson, using the shared
 * TypeReference constants to choose list or map targets. Text is parsed through the two toBean
 * overloads, which sanitize the input first. The map converters build on toBean and toJSON, so a
 * bean becomes a map by serializing it to JSON and parsing that text back.
 */
package com.huawei.openkg.kginfer.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.json.JsonSanitizer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public final class JsonUtils {

    /**
     * REF of String-List
     */
    public static final TypeReference<List<String>> TYPEREF_LIST_STR = new TypeReference<List<String>>() {
    };

    /**
     * REF of String-Object-Map
     */
    public static final TypeReference<Map<String, Object>> TYPEREF_MAP_SO = new TypeReference<Map<String, Object>>() {
    };

    /**
     * REF of String-String-Map
     */
    public static final TypeReference<Map<String, String>> TYPEREF_MAP_SS = new TypeReference<Map<String, String>>() {
    };

    /**
     * REF of String-Object-LinkedHashMap
     */
    public static final TypeReference<LinkedHashMap<String, Object>> TYPEREF_LINKMAP_SO = new TypeReference<LinkedHashMap<String, Object>>() {
    };

    private static final Logger RUN_LOGGER = LoggerFactory.getLogger(JsonUtils.class);


    private JsonUtils() {
    }

    /**
     * To bean object
     *
     * @param jsonString jsonString
     * @param clazz      target class
     * @return object
     */
    public static <T> T toBean(String jsonString, Class<T> clazz) {
        if (jsonString == null) {
            return null;
        }
        // JsonSanitizer rewrites JSON-like input into well-formed JSON before fastjson parses it
        // into the given class; null input gives null instead of a parse call.
        return JSONObject.parseObject(JsonSanitizer.sanitize(jsonString), clazz);
    }

    /**
     * To bean reference
     *
     * @param jsonString   jsonString
     * @param valueTypeRef String-List, String-Object-Map
     * @return String-List, String-Object-Map
     */
    public static <T> T toBean(String jsonString, TypeReference<T> valueTypeRef) {
        if (jsonString == null) {
            return null;
        }
        // Same sanitize-then-parse path, but the TypeReference keeps the generic element types,
        // e.g. TYPEREF_MAP_SS yields a Map<String, String>.
        return JSONObject.parseObject(JsonSanitizer.sanitize(jsonString), valueTypeRef);
    }

    /**
     * Object转字符串
     *
     * @param object 待转换对象
     * @return JSON字符串
     */
    public static String toJSON(Object object) {
        // A String is returned unchanged instead of being serialized, so text that is already JSON
        // passes through as is rather than being wrapped in quotes; null also comes back as null.
        if (object == null || object instanceof String) {
            return (String) object;
        }
        return JSON.toJSONString(object);
    }

    /**
     * To KV objectMap
     *
     * @param obj bean
     * @return Object-Map
     */
    public static Map<String, Object> toObjectMap(Object obj) {
        if (obj == null) {
            return new HashMap<>();
        }
        // Keys become text through String.valueOf, so a null key turns into "null", and keys such
        // as 1 and "1" collapse into one entry, with the later one in iteration order winning;
        // values are kept as they are.
        if (obj instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            ((Map<?, Object>) obj).forEach((key, value) -> result.put(String.valueOf(key), value));
            return result;
        }
        // A String is taken as JSON object text and parsed straight into a map.
        if (obj instanceof String) {
            return JsonUtils.toBean((String) obj, TYPEREF_MAP_SO);
        }
        if (!obj.getClass().isPrimitive()) {
            // Any other object is serialized with toJSON and parsed back, so its serialized
            // properties become the map entries.
            return JsonUtils.toBean(toJSON(obj), TYPEREF_MAP_SO);
        }
        return new HashMap<>();
    }

    /**
     * To KV strMap
     *
     * @param obj bean
     * @return String-Map
     */
    public static Map<String, String> toStringMap(Object obj) {
        if (obj == null) {
            return new HashMap<>();
        }
        if (obj instanceof Map) {
            Map<String, String> result = new HashMap<>();
            ((Map<?, Object>) obj).forEach((key, value) -> result.put(String.valueOf(key), String.valueOf(value)));
            return result;
        }
        if (obj instanceof String) {
            return JsonUtils.toBean((String) obj, TYPEREF_MAP_SS);
        }
        if (!obj.getClass().isPrimitive()) {
            return JsonUtils.toBean(toJSON(obj), TYPEREF_MAP_SS);
        }
        return new HashMap<>();
    }

}
