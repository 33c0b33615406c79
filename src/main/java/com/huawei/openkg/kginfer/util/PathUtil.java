/*
 * Parses path-condition strings of the form [A]<...>[B], where each angle-bracket segment is a
 * comma-separated relation condition whose last part is a hop count and whose other parts are
 * key:value or key=value pairs.
 */
package com.huawei.openkg.kginfer.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtil {

    public static boolean isU(String pathCondition) {
        if (!pathCondition.startsWith("[A]") || !pathCondition.endsWith("[B]")) {
            throw new IllegalArgumentException("path condition is invalid: " + pathCondition);
        }

        // The non-greedy group captures each <...> segment separately; e.g. "[A]<typeName:x,1>[B]"
        // yields the one segment "typeName:x,1" with hop 1, so isU returns true.
        Matcher matcher = Pattern.compile("<(.*?)>").matcher(pathCondition);
        List<String> pathC = new ArrayList<>();
        while (matcher.find()) {
            pathC.add(matcher.group(1));
        }

        return pathC.size() == 1 && parseHop(pathC.get(0)) == 1;
    }

    private static int parseHop(String relationCond) {
        String[] parts = relationCond.split(",");
        if (parts.length < 2) {
            throw new IllegalArgumentException("inlvaid relation condition: " + relationCond);
        }

        String hopStr = parts[parts.length - 1].trim();

        // A hop of * counts as 1; any other non-numeric text makes parseInt throw
        // NumberFormatException.
        return "*".equals(hopStr) ? 1 : Integer.parseInt(hopStr);
    }

    public static String getRelationType(String relationCond) {
        String[] parts = relationCond.split(",");
        if (parts.length < 2) {
            throw new IllegalArgumentException("inlvaid relation condition: " + relationCond);
        }

        for (int i = 0; i < parts.length - 1; i++) {
            String[] keyValue = parts[i].split("(:|=)");
            if (keyValue[0].trim().equals("typeName")) {
                // String.split drops the trailing empty piece, so "typeName:" gives length 1 and
                // returns null, as does "typeName:*".
                return keyValue.length == 1 || "*".equals(keyValue[1].trim()) ? null : keyValue[1].trim();
            }
        }

        return null;
    }

}
