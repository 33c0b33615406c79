/*
 * Three optional Conditions read by AbstractGraph.matchEdge: one on the relation and one on each
 * endpoint. A null member accepts anything, though a null endpoint condition still needs the
 * endpoint vertex to exist.
 */
package com.huawei.openkg.graph;

public class RelationCondition {
    private Condition condition;
    private Condition fromCondition;
    private Condition toCondition;

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public Condition getFromCondition() {
        return fromCondition;
    }

    public void setFromCondition(Condition fromCondition) {
        this.fromCondition = fromCondition;
    }

    public Condition getToCondition() {
        return toCondition;
    }

    public void setToCondition(Condition toCondition) {
        this.toCondition = toCondition;
    }
}
