/*
 * Describes one relation type between a from entity type and a to entity type, with an optional
 * condition that toScript compiles into an ExprScript. A condition not starting with "[" is
 * compiled directly as expression text. Otherwise it is parsed as a JSON list of ComputeCondition
 * records. Those records are joined into one token list of operands, operators and connectives.
 */
package com.huawei.openkg.kginfer.model;

import com.alibaba.fastjson.TypeReference;
import com.huawei.openkg.graph.lexpr.ExprParser.Token;
import com.huawei.openkg.graph.lexpr.ExprScript;
import com.huawei.openkg.graph.lexpr.Normalizer;
import com.huawei.openkg.kginfer.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class SchemaRelation {

    private String typeName;

    private String fromType;

    private String toType;

    private String condition;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public String getToType() {
        return toType;
    }

    public void setToType(String toType) {
        this.toType = toType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public ExprScript toScript(Normalizer normalizer) {
        String conditionStr = getCondition();
        // A null or blank condition means there is no script, and the method returns null.
        if (conditionStr == null || conditionStr.trim().isEmpty()) {
            return null;
        }
        conditionStr = conditionStr.trim();
        if (!conditionStr.startsWith("[")) {
            return ExprScript.compile(conditionStr, normalizer);
        }
        // Example:
        // [{"link":"","operation":"==","leftObj":"from","leftAttr":"a:b","rightObj":"value","rightAttr":"1"}]
        // produces the tokens from.a.b, the operator token for ==, and 1.
        List<ComputeCondition> ccs = getRelationComputingConditions(conditionStr);
        if (ccs.isEmpty()) {
            return null;
        }
        Token trans = new Token("");
        List<Token> tokens = new ArrayList<>();
        for (ComputeCondition cc : ccs) {
            // Every condition needs a non-null link. An empty link adds no connective, "and"
            // becomes &&, and any other value becomes ||.
            if (!cc.getLink().isEmpty()) {
                tokens.add(trans.get(cc.getLink().equals("and") ? "&&" : "||"));
            }
            // Colons in an attribute path are rewritten as dots, so leftObj from with leftAttr a:b
            // yields from.a.b.
            tokens.add(new Token(cc.getLeftObj() + "." + cc.getLeftAttr().replace(':', '.')));
            tokens.add(trans.get(cc.getOperation()));
            // A right side of "value" means rightAttr is a literal and is used without an object
            // prefix.
            if (cc.getRightObj().equals("value")) {
                tokens.add(new Token(cc.getRightAttr()));
            } else {
                tokens.add(new Token(cc.getRightObj() + "." + cc.getRightAttr().replace(':', '.')));
            }
        }
        return ExprScript.compile(tokens);
    }

    /**
     * The subclass captures the generic type List<ComputeCondition>, so the JSON library binds
     * each element to ComputeCondition rather than to a plain map.
     */
    private static class ConditionList extends TypeReference<List<ComputeCondition>> {

    }

    /**
     * 解析边的算子配置，将string转为object
     *
     * @param condition 边的算子
     * @return 解析后的算子列表
     */
    public List<ComputeCondition> getRelationComputingConditions(String condition) {
        List<ComputeCondition> schemaConditions = JsonUtils.toBean(condition, new ConditionList());
        // A null or empty parse result becomes a new empty list, which makes toScript return null.
        if (schemaConditions == null || schemaConditions.isEmpty()) {
            return new ArrayList<>();
        }
        if (schemaConditions.size() > 1) {
            // Only the odd indexes 1, 3, 5 and so on are visited. With three conditions, index 1
            // has its leftObj set to "to" when its rightObj is "value", while indexes 0 and 2 are
            // never changed.
            for (int i = 1; i < schemaConditions.size(); i = i + 2) {
                if (schemaConditions.get(i).getRightObj().equals("value")) {
                    schemaConditions.get(i).setLeftObj("to");
                }
            }
        }
        return schemaConditions;
    }

    /**
     * One comparison in a condition list, bound from JSON by property name. link joins it to the
     * previous comparison, and operation is the operator between the left and right operands.
     */
    static class ComputeCondition {
        private String link;

        private String operation;

        private String leftObj;

        private String leftAttr;

        private String leftJoin;

        private String rightObj;

        private String rightAttr;

        private String rightJoin;

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public String getLeftObj() {
            return leftObj;
        }

        public void setLeftObj(String leftObj) {
            this.leftObj = leftObj;
        }

        public String getLeftAttr() {
            return leftAttr;
        }

        public void setLeftAttr(String leftAttr) {
            this.leftAttr = leftAttr;
        }

        public String getLeftJoin() {
            return leftJoin;
        }

        public void setLeftJoin(String leftJoin) {
            this.leftJoin = leftJoin;
        }

        public String getRightObj() {
            return rightObj;
        }

        public void setRightObj(String rightObj) {
            this.rightObj = rightObj;
        }

        public String getRightAttr() {
            return rightAttr;
        }

        public void setRightAttr(String rightAttr) {
            this.rightAttr = rightAttr;
        }

        public String getRightJoin() {
            return rightJoin;
        }

        public void setRightJoin(String rightJoin) {
            this.rightJoin = rightJoin;
        }

    }

}
