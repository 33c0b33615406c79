/*
 * Boolean test on a vertex or relation; ExprCondition implements it.
 */
package com.huawei.openkg.graph;

public interface Condition {

    boolean apply(IElement element);
}
