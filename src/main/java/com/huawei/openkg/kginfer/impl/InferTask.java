/*
 * Holds the inputs of one inference run: task id, schema, package data lists keyed by string,
 * start and end time strings and rules, plus a Normalizer attached after construction.
 */
package com.huawei.openkg.kginfer.impl;

import com.huawei.openkg.graph.lexpr.Normalizer;
import com.huawei.openkg.kginfer.model.InferenceRule;
import com.huawei.openkg.kginfer.model.PackageData;
import com.huawei.openkg.kginfer.model.Schema;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InferTask {
    private int taskId;
    private Schema schema;
    private String startTime;
    private String endTime;
    private List<InferenceRule> rules;
    /**
     * Not set by the constructor, so getNormalizer returns null until setNormalizer is called.
     */
    private Normalizer normalizer;
    private Map<String, List<PackageData>> data;

    public InferTask(int taskId, Schema schema, Map<String, List<PackageData>> data,
                     String startTime, String endTime, List<InferenceRule> rules) {
        this.taskId = taskId;
        // schema and data fail fast with NullPointerException when null; the time strings and
        // rules may be null.
        this.schema = Objects.requireNonNull(schema, "schema is null");
        this.data = Objects.requireNonNull(data, "data is null");
        this.startTime = startTime;
        this.endTime = endTime;
        this.rules = rules;
    }

    public int getTaskId() {
        return taskId;
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * Returns the same map reference the constructor received, so changes made through it are seen
     * by every holder of the task.
     */
    public Map<String, List<PackageData>> getData() {
        return data;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<InferenceRule> getRules() {
        return rules;
    }

    public Normalizer getNormalizer() {
        return normalizer;
    }

    public void setNormalizer(Normalizer normalizer) {
        this.normalizer = normalizer;
    }
}
