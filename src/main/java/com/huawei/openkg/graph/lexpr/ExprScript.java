/*
 * Holds a compiled expression tree and evaluates it to a boolean against variables looked up by
 * name. Text goes straight to ExprCompile. A token list is first put into postfix order by
 * ExprParser.PARSER and then compiled.
 */
package com.huawei.openkg.graph.lexpr;

import com.huawei.openkg.graph.Variable;

import java.util.List;
import java.util.Map;

public class ExprScript {
    private VariableHolder holder;

    /**
     * 解析规则表达式
     * @param expr
     * @return
     */
    public static ExprScript compile(String expr) {
        return new ExprScript(expr, null);
    }

    /**
     * 解析规则表达式
     * @param expr
     * @param normalizer
     * @return
     */
    public static ExprScript compile(String expr, Normalizer normalizer) {
        return new ExprScript(expr, normalizer);
    }

    /**
     * 解析规则表达式
     * @param scriptTokens
     * @return
     */
    public static ExprScript compile(List<ExprParser.Token> scriptTokens) {
        VariableHolder vholder = null;
        // No tokens means no condition, so the script then always evaluates to true.
        if(scriptTokens == null || scriptTokens.isEmpty())
            vholder = new ValueHolder(true);
        else {
            List<ExprParser.Token> reversePolishTokens = ExprParser.PARSER.generateReversePolish(scriptTokens);
            vholder = ExprCompile.compile(reversePolishTokens);
        }

        return new ExprScript(vholder);
    }

    private ExprScript(VariableHolder holder) {
        this.holder = holder;
    }

    private ExprScript(String expr, Normalizer normalizer) {
        holder = ExprCompile.compile(expr, normalizer);
    }

    /**
     *
     * @param context key: 变量名称, value: 变量
     * @return
     */
    public boolean eval(Map<String, Variable> context) {
        Object obj = holder.eval(context);
        if(obj instanceof Boolean)
            return (boolean) obj;

        // A non-Boolean result counts as true only when its text is "true", ignoring case; null
        // becomes "null" and so gives false.
        return Boolean.valueOf(String.valueOf(obj));
    }
}
