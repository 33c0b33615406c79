/*
 * Wraps a loosely typed rule map and reads its known keys as strings. eventA and eventB are nested
 * maps whose typeName is read, and they return null when that nested map is absent.
 */
package com.huawei.openkg.kginfer.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class InferenceRule {
    private Map<String, Object> rule = new HashMap<>();

    public Map<String, Object> getRule() {
        return rule;
    }

    public void setRule(Map<String, Object> rule) {
        this.rule = Objects.requireNonNull(rule);
    }

    public String relationType() {
        return (String) rule.get("relationType");
    }

    public String eventB() {
        return rule.get("eventB") == null ? null : String.valueOf(
                ((Map<?, ?>) rule.get("eventB")).get("typeName"));
    }

    public String eventA() {
        return rule.get("eventA") == null ? null : String.valueOf(
                ((Map<?, ?>) rule.get("eventA")).get("typeName"));
    }

    /**
     * String.valueOf turns a missing key into the text "null" rather than a null reference, unlike
     * relationType, which returns null.
     */
    public String ruleName() {
        return String.valueOf(rule.get("ruleName"));
    }

    public String ruleId() {
        return String.valueOf(rule.get("ruleId"));
    }

    @Override
    public String toString() {
        return String.valueOf(rule.get("ruleId"))
                + ":" + rule.get("ruleName");
    }

}
