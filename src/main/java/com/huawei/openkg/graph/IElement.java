/*
 * Shared contract for vertices and relations: id, type, keyed mutable properties, and dotted-name
 * evaluation inherited from Variable.
 */
package com.huawei.openkg.graph;

import java.util.Map;
import java.util.function.BiConsumer;

public interface IElement extends Variable {
    String getId();

    String getType();

    void addProperty(String k, Object v);

    void removeProperty(String k);

    boolean hasProperty(String k);

    Object getProperty(String k);

    void properties(BiConsumer<String, Object> consumer);
    Map<String,Integer> typePropertySpec();
}
