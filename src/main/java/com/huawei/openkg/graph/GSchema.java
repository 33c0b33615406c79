/*
 * Maps a type name to a String-to-Integer specification map.
 */
package com.huawei.openkg.graph;

import java.util.Map;

public interface GSchema {
    Map<String,Integer> getTypeSpec(String typeName);
}
