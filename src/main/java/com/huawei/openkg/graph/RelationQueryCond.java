/*
 * Declarative relation filter read by AbstractGraph.matchEdge. The relation type must be among
 * typeNames and outside excludeTypeNames, where a null or empty collection imposes nothing. The
 * source and target vertices are tested against fromVertexCond and toVertexCond through
 * matchVertex, and a null condition there accepts any existing vertex.
 */
package com.huawei.openkg.graph;

import java.util.Collection;

public class RelationQueryCond {
    private Collection<String> typeNames;
    private Collection<String> excludeTypeNames;
    private VertexQueryCond fromVertexCond;
    private VertexQueryCond toVertexCond;

    public Collection<String> getTypeNames() {
        return typeNames;
    }

    public void setTypeNames(Collection<String> typeNames) {
        this.typeNames = typeNames;
    }

    public Collection<String> getExcludeTypeNames() {
        return excludeTypeNames;
    }

    public void setExcludeTypeNames(Collection<String> excludeTypeNames) {
        this.excludeTypeNames = excludeTypeNames;
    }

    public VertexQueryCond getFromVertexCond() {
        return fromVertexCond;
    }

    public void setFromVertexCond(VertexQueryCond fromVertexCond) {
        this.fromVertexCond = fromVertexCond;
    }

    public VertexQueryCond getToVertexCond() {
        return toVertexCond;
    }

    public void setToVertexCond(VertexQueryCond toVertexCond) {
        this.toVertexCond = toVertexCond;
    }
}
