/*
 * Carries the optional parts of a vertex filter as mutable fields with plain getters and setters,
 * and does no checks of its own. A caller sets only the parts it wants and passes the object on.
 * Every setter stores the caller's collection or map itself, so editing that collection afterwards
 * also edits the filter. startTime and endTime are text and bound the property named by timeKey.
 */
package com.huawei.openkg.graph;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Declarative vertex filter. Null or empty parts do not filter; AbstractGraph.matchVertex applies
 * them in order.
 */
public class VertexQueryCond {
    private Collection<String> ids;
    private Collection<String> typeNames;
    private Collection<String> hasKeys;
    private Collection<String> notHasKeys;
    /**
     * Property holding the time that startTime and endTime bound; events carry it as
     * alarmRaisedTime (Constant.ALARM_RAISED_TIME).
     */
    private String timeKey = "alarmRaisedTime";
    /**
     * Both bounds are plain text; the setters neither parse nor order them, so a start later than
     * the end is not rejected here.
     */
    private String startTime;
    private String endTime;
    private Map<String, List<String>> properties;
    private Condition exprCond;

    public Collection<String> getIds() {
        return ids;
    }

    public void setIds(Collection<String> ids) {
        this.ids = ids;
    }

    public Collection<String> getTypeNames() {
        return typeNames;
    }

    public void setTypeNames(Collection<String> typeNames) {
        this.typeNames = typeNames;
    }

    public Collection<String> getHasKeys() {
        return hasKeys;
    }

    public Collection<String> getNotHasKeys() {
        return notHasKeys;
    }

    public String getTimeKey() {
        return timeKey;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Map<String, List<String>> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, List<String>> properties) {
        this.properties = properties;
    }

    public Condition getExprCond() {
        return exprCond;
    }

    public void setExprCond(Condition exprCond) {
        this.exprCond = exprCond;
    }
}
