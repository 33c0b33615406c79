/*
 * Directed link between two vertex ids, with a settable integer weight.
 */
package com.huawei.openkg.graph;

public interface Relation extends IElement {

    String getFromId();

    String getToId();

    int weight();

    void setWeight(int weight);
}
