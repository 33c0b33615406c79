/*
 * Resolves a dotted reference by looking up the variable named before the first dot and passing
 * the remaining normalized keys to Variable.eval.
 */
package com.huawei.openkg.graph.lexpr;

import com.huawei.openkg.graph.Variable;

import java.util.Arrays;
import java.util.Map;

public class SimpleVarHolder implements VariableHolder {
    private String varName;
    private String[] propKeys;

    SimpleVarHolder(String token, Normalizer normalizer) {
        // Example: "v.a.b" gives varName "v" and propKeys ["a", "b"]. A name without dots gives no
        // keys, and then the normalizer is never called.
        String[] pars = token.split("\\.");
        varName = pars[0];

        propKeys = new String[pars.length - 1];
        System.arraycopy(pars, 1, propKeys, 0, propKeys.length);
        for(int i = 0; i < propKeys.length; ++i) {
            propKeys[i] = normalizer.apply(propKeys[i]);
        }
    }

    @Override
    public String toString() {
        return "Var" + Arrays.asList(propKeys);
    }

    @Override
    public Object eval(Variable var) {
        return var == null ? null : var.eval(propKeys);
    }

    @Override
    public Object eval(Map<String, Variable> context) {
        Variable var = context.get(varName);
        return var == null ? null : var.eval(propKeys);
    }
}
