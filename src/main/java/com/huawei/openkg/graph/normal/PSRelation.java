package com.huawei.openkg.graph.normal;

import com.huawei.openkg.graph.Relation;

import java.util.Map;

/**
 * Edge between two vertices, known by their ids; the same object sits in the out-list of the from
 * vertex and the in-list of the to vertex.
 */
public class PSRelation extends PSElement implements Relation {

    private final String fromId;

    private final String toId;

    private int weight;

    /**
     * fromType and toType are not kept: the graph looks the endpoints up by id.
     */
    public PSRelation(String id, String fromId, String toId, String fromType, String toType, String type,
        Map<String, Integer> propIdxs) {
        super(id, type, propIdxs);
        this.fromId = fromId;
        this.toId = toId;
    }

    @Override
    public String getFromId() {
        return fromId;
    }

    @Override
    public String getToId() {
        return toId;
    }

    @Override
    public int weight() {
        return weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }
}
