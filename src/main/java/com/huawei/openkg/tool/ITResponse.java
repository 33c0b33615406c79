/*
 * Holds the result of one analysis run, serialized with the snake_case keys given by its JSONField
 * annotations; ITMain fills it and prints it through JsonUtils.toJSON after inference returns
 * normally, whether or not inference succeeded.
 */
package com.huawei.openkg.tool;

import com.alibaba.fastjson.annotation.JSONField;

public class ITResponse {
    /**
     * ITMain sets this from its VERSION constant before inference starts.
     */
    @JSONField(name = "engine_ver")
    private String engineVer;
    /**
     * Defaults to false, so a response counts as successful only after inference finishes and sets
     * it explicitly.
     */
    @JSONField(name = "analyze_success")
    private boolean analyzeSuccess;
    /**
     * Holds the root-cause names joined with commas, empty when none are found.
     */
    @JSONField(name = "root_cause_en_US")
    private String rootCause;
    /**
     * ITMain sets none of the Chinese, description or solution fields, so they stay null in its
     * output.
     */
    @JSONField(name="root_cause_zh_CN")
    private String rootCauseCN;
    @JSONField(name="description_en_US")
    private String description;
    @JSONField(name="description_zh_CN")
    private String descriptionCN;
    @JSONField(name="solution_en_US")
    private String solution;
    @JSONField(name="solution_zh_CN")
    private String solutionCN;
    /**
     * Holds JSON text from JsonUtils.toJSON rather than a nested object, so it appears as an
     * escaped string.
     */
    @JSONField(name = "fault_chain")
    private String faultChain;
    /**
     * Also JSON text, here of the trigger graph built from the inference result.
     */
    @JSONField(name="rlt_graph")
    private String rltGraph;

    public String getEngineVer() {
        return engineVer;
    }

    public void setEngineVer(String engineVer) {
        this.engineVer = engineVer;
    }

    public boolean getAnalyzeSuccess() {
        return analyzeSuccess;
    }

    public void setAnalyzeSuccess(boolean analyzeSuccess) {
        this.analyzeSuccess = analyzeSuccess;
    }

    public String getRootCause() {
        return rootCause;
    }

    public void setRootCause(String rootCause) {
        this.rootCause = rootCause;
    }

    public String getFaultChain() {
        return faultChain;
    }

    public void setFaultChain(String faultChain) {
        this.faultChain = faultChain;
    }

    public String getRltGraph() {
        return rltGraph;
    }

    public void setRltGraph(String rltGraph) {
        this.rltGraph = rltGraph;
    }

    public String getRootCauseCN() {
        return rootCauseCN;
    }

    public void setRootCauseCN(String rootCauseCN) {
        this.rootCauseCN = rootCauseCN;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionCN() {
        return descriptionCN;
    }

    public void setDescriptionCN(String descriptionCN) {
        this.descriptionCN = descriptionCN;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public String getSolutionCN() {
        return solutionCN;
    }

    public void setSolutionCN(String solutionCN) {
        this.solutionCN = solutionCN;
    }
}
