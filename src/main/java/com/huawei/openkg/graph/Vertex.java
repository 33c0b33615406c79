/*
 * Graph node exposing counts and streams of its outgoing, incoming and all relations.
 */
package com.huawei.openkg.graph;

import java.util.stream.Stream;

public interface Vertex extends IElement {
    int edgeSize();

    int  outSize();

    int  inSize();

    Stream<Relation> outE();

    Stream<Relation> inE();

    Stream<Relation> allE();
}
