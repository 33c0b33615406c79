/*
 * Matching helpers for graph queries, built only on getVertex and on IElement property access.
 * matchVertex runs a VertexQueryCond as a fixed chain of checks: ids, types, required and
 * forbidden keys, time range, property values, then the expression Condition. It stops at the
 * first check that fails. Both matchEdge overloads test the relation itself, fetch its endpoints
 * by id and test them as source and target, retrying with the roles swapped when bothDirect is
 * set. Null or empty criteria impose nothing, and a missing vertex never matches.
 */
package com.huawei.openkg.graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Leaves every IGraph method, including the getVertex that matchEdge relies on, to subclasses.
 */
public abstract class AbstractGraph implements IGraph {

    /**
     * A null vertex fails before a null condition can accept it, so an absent endpoint is never
     * accepted.
     */
    protected boolean matchVertex(Vertex vertex, VertexQueryCond cond) {
        if (vertex == null) return false;
        if (cond == null) return true;
        boolean match = inList(cond.getIds(), vertex.getId());
        if (!match) return match;
        match = inList(cond.getTypeNames(), vertex.getType());
        if (!match) return match;
        match = checkHasKey(cond.getHasKeys(), vertex) && checkNotHasKey(cond.getNotHasKeys(), vertex);
        if (!match) return match;
        match = checkTimeRange(cond.getTimeKey(), cond.getStartTime(), cond.getEndTime(), vertex);
        if (!match) return match;
        match = checkProperties(cond.getProperties(), vertex);
        if (!match) return match;
        return matchCond(vertex, cond.getExprCond());
    }

    /**
     * Example: the from condition asks for type person, the to condition asks for type company,
     * and the edge runs from a company to a person. The forward test fails, and only
     * bothDirect=true accepts the edge, by testing from against the to condition and to against
     * the from condition.
     */
    protected boolean matchEdge(Relation edge, RelationQueryCond cond, boolean bothDirect) {
        boolean eTypeMatch = inList(cond.getTypeNames(), edge.getType()) && notInList(cond.getExcludeTypeNames(), edge.getType());
        if (!eTypeMatch) return false;
        Vertex from = getVertex(edge.getFromId());
        Vertex to = getVertex(edge.getToId());
        boolean forwardMatch = matchVertex(from, cond.getFromVertexCond()) && matchVertex(to, cond.getToVertexCond());
        if (forwardMatch) return true;
        if (!bothDirect) return false;
        return matchVertex(from, cond.getToVertexCond()) && matchVertex(to, cond.getFromVertexCond());
    }

    /**
     * A null or empty collection means no restriction, so every value passes.
     */
    protected boolean inList(Collection<String> collection, String value) {
        return collection == null || collection.isEmpty() || collection.contains(value);
    }

    protected boolean notInList(Collection<String> collection, String value) {
        if (collection == null || collection.isEmpty()) return true;
        return !collection.contains(value);
    }

    /**
     * Every listed key must be present; the values are not inspected.
     */
    protected boolean checkHasKey(Collection<String> keys, IElement ele) {
        if (keys == null || keys.isEmpty()) return true;
        for (String key : keys) {
            if (!ele.hasProperty(key)) {
                return false;
            }
        }
        return true;
    }

    protected boolean checkNotHasKey(Collection<String> nokeys, IElement ele) {
        if (nokeys == null || nokeys.isEmpty()) return true;
        for (String key : nokeys) {
            if (ele.hasProperty(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys combine with AND and the listed values with OR, compared as the property's
     * String.valueOf text: an Integer 30 matches a list holding "30".
     */
    protected boolean checkProperties(Map<String, List<String>> props, IElement ele) {
        if (props == null || props.isEmpty()) return true;
        for (Map.Entry<String, List<String>> entry : props.entrySet()) {
            String propName = entry.getKey();
            List<String> values = entry.getValue();
            if (!ele.hasProperty(propName)) {
                return false;
            }
            String pValue = String.valueOf(ele.getProperty(propName));
            if (!values.contains(pValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blank bounds are ignored, and when both are blank the check passes without reading the
     * property; otherwise a missing or null time fails. Bounds are inclusive and compared as text,
     * so values need equal width: "9" sorts after "10".
     */
    protected boolean checkTimeRange(String timeKey, String startTime, String endTime, IElement ele) {
        boolean noStart = startTime == null || startTime.trim().isEmpty();
        boolean noEnd = endTime == null || endTime.trim().isEmpty();
        if (noStart && noEnd) return true;

        Object timeObj = ele.hasProperty(timeKey) ? ele.getProperty(timeKey) : null;
        if (timeObj == null) return false;

        String time = String.valueOf(timeObj);
        boolean afterStart = noStart || time.compareTo(startTime.trim()) >= 0;
        boolean beforeEnd = noEnd || time.compareTo(endTime.trim()) <= 0;
        return afterStart && beforeEnd;
    }

    /**
     * Rewrites ids and type names in place. An empty collection becomes null, which inList treats
     * as no restriction, and a non-Set collection is copied into a HashSet so that later contains
     * lookups are hashed.
     */
    protected void makeSpeedSet(VertexQueryCond cond) {
        if (cond == null) return;
        Collection<String> ids = CollectionUtils.isEmpty(cond.getIds()) ? null : (cond.getIds() instanceof Set ? cond.getIds() : new HashSet<>(cond.getIds()));
        Collection<String>  types = CollectionUtils.isEmpty(cond.getTypeNames()) ? null : (cond.getTypeNames() instanceof Set ? cond.getTypeNames() : new HashSet<>(cond.getTypeNames()));
        cond.setIds(ids);
        cond.setTypeNames(types);
    }

    /**
     * A null RelationCondition accepts the edge before its endpoints are looked up; with a
     * non-null one, null inner conditions still require both endpoints to exist.
     */
    protected boolean matchEdge(Relation edge, RelationCondition cond, boolean bothDirect) {
        if (cond == null) return true;
        boolean eTypeMatch = cond.getCondition() == null || cond.getCondition().apply(edge);
        if (!eTypeMatch) return false;
        Vertex from = getVertex(edge.getFromId());
        Vertex to = getVertex(edge.getToId());
        Condition fromCond = cond.getFromCondition();
        Condition toCond = cond.getToCondition();
        boolean forwardMatch = matchCond(from, fromCond) && matchCond(to, toCond);
        if (forwardMatch) return true;
        if (!bothDirect) return false;
        return matchCond(to, fromCond) && matchCond(from, toCond);
    }

    protected boolean matchCond(Vertex vertex, Condition cond) {
        if (vertex == null) return false;
        if (cond == null) return true;
        return cond.apply(vertex);
    }
}
