/*
 * Contract of three no-argument operations that each return an IGraph.
 */
package com.huawei.openkg.kginfer.api;

import com.huawei.openkg.graph.IGraph;

public interface KgInferService {
    IGraph load();
    IGraph compute();
    IGraph inference();
}
