/*
 * Adapts a text expression to Condition. The constructor compiles it once through
 * compileCondition, so each word before a comparison operator becomes a v-prefixed variable. apply
 * then evaluates the compiled tree against each element.
 */
package com.huawei.openkg.graph.lexpr;

import com.huawei.openkg.graph.Condition;
import com.huawei.openkg.graph.IElement;

public class ExprCondition implements Condition {
    private VariableHolder holder;

    public static ExprCondition compile(String exprCond, Normalizer normalizer) {
        return new ExprCondition(exprCond, normalizer);
    }

    private ExprCondition(String exprCond, Normalizer normalizer) {
        this.holder = ExprCompile.compileCondition(exprCond, normalizer);
    }

    @Override
    public boolean apply(IElement element) {
        Object rlt = holder.eval(element);
        if (rlt instanceof Boolean) {
            return (Boolean) rlt;
        } else {
            return Boolean.valueOf((String) rlt);
        }
    }
}
