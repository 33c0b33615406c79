/*
 * Expression node evaluated against one variable or a map of named variables.
 */
package com.huawei.openkg.graph.lexpr;

import com.huawei.openkg.graph.Variable;

import java.util.Map;

public interface VariableHolder {
    public Object eval(Variable var);
    public Object eval(Map<String, Variable> context);
}
