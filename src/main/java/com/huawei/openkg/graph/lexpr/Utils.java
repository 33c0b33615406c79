/*
 * Reads a property path from a graph element. The first key selects the type name, the id or a
 * named property. An optional second key reaches into that value's text, read as JSON or, failing
 * that, as key=value pairs.
 */
package com.huawei.openkg.graph.lexpr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.openkg.graph.IElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    public static Object varEval(IElement element, String[] path) {
        String propKey = path[0];
        Object prop;
        if(propKey.equalsIgnoreCase("typeName"))
            prop = element.getType();
        else if(propKey.equalsIgnoreCase("ID"))
            prop = element.getId();
        else
            prop = element.hasProperty(propKey) ? element.getProperty(propKey) : null;

        if(path.length == 1 || prop == null)
            return prop;

        else {
            // Only one level of nesting is read, and any keys after path[1] are ignored.
            String subKey = path[1];
            return subProp(String.valueOf(prop), subKey);
        }
    }

    private static Object subProp(String attrValue, String subKey) {
        try {
            JSONObject json = JSON.parseObject(attrValue);
            // Empty or blank text parses to null and holds no key.
            return json == null ? null : json.get(subKey);
        } catch (JSONException e) {
            // Fallback for text such as "{a=1, b=2}": for "b" the value runs from after "b=" to
            // the next "," or, failing that, the next "}", giving "2". Spaces are not trimmed.
            String key = subKey + "=";
            // The key must start the text or follow '{', ',' or a space, so "ab=" is no match for "b".
            Matcher matcher = Pattern.compile("(?<![^{,\\s])" + Pattern.quote(key)).matcher(attrValue);
            int idx = matcher.find() ? matcher.start() : -1;
            if(idx == -1) {
                // A missing key yields this marker string, not null.
                return "key not exist";
            }

            int endIdx = attrValue.indexOf(",", idx + key.length());
            if(endIdx == -1)
                endIdx = attrValue.indexOf("}", idx + key.length());
            if(endIdx == -1) {
                return "key not exist";
            }

            return attrValue.substring(idx + key.length(), endIdx);
        }
    }
}
