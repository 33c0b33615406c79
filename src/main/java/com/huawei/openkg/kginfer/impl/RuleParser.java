/*
 * Turns inference rules given as JSON text into InferenceRule objects whose rule map uses one flat
 * key layout (eventA, eventB, entityA, entityB, eventA_entityA, eventB_entityB, eventB_eventA, the
 * _inner keys, relationType, _akey_ and _bkey_). parseRule converts rules in an older list format
 * in place. parseNRule builds each rule from its typed conditions and output relation through
 * parse, convertCond and the small per-type helpers. Expression text is turned into condition maps
 * by parseComplex, which tokenizes with the shared Normalizer. Each condition map carries a
 * token-derived _key, and parse collects these in keyMap to build the _akey_ and _bkey_ identity
 * strings.
 */
package com.huawei.openkg.kginfer.impl;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.util.Function;
import com.huawei.openkg.graph.Condition;
import com.huawei.openkg.graph.lexpr.ExprCondition;
import com.huawei.openkg.graph.lexpr.ExprParser;
import com.huawei.openkg.graph.lexpr.Normalizer;
import com.huawei.openkg.kginfer.model.InferenceRule;
import com.huawei.openkg.kginfer.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * rule parser
 *
 */
public class RuleParser {
    /**
     * getType uses it to tokenize expressions and parseComplex uses it to compile them, so all
     * condition keys and compiled conditions share one normalization.
     */
    private Normalizer normalizer;

    /**
     * The anonymous subclass keeps the generic element type, so fastjson deserializes the array
     * into InferenceRule objects rather than plain maps.
     */
    private final TypeReference<List<InferenceRule>> RULE_LIST_TYPE = new TypeReference<List<InferenceRule>>() {
    };

    public RuleParser(Normalizer normalizer) {
        this.normalizer = normalizer;
    }

    /**
     * Rewrites old-format rules in place to the layout parse produces. Rules whose name starts
     * with the fixed prefix are returned unchanged. Every other rule must hold eventA, eventB,
     * timeDiff and eventB_eventA maps, because they are cast and dereferenced without checks.
     */
    public List<InferenceRule> parseRule(String oldInferRuleStr) {
        List<InferenceRule> rules = JsonUtils.toBean(oldInferRuleStr, RULE_LIST_TYPE);
        rules.stream().filter(rule -> !rule.ruleName().startsWith("故障现象")).forEach(rule -> {
            ((Map<?, ?>) rule.getRule().get("eventA")).remove("AlarmID");
            ((Map<?, ?>) rule.getRule().get("eventB")).remove("AlarmID");
            Map<?, ?> timeDiff = (Map<?, ?>) rule.getRule().get("timeDiff");
            // This is the same -1 fallback that eventsProcess stores when no time constraint is
            // given.
            String timeCond = "-1";
            // 时间约束无效时移除timeDiff，eventB_eventA固定为-1
            if (!Boolean.valueOf((String) timeDiff.get("timeConstraint"))) {
                rule.getRule().remove("timeDiff");
            }

            // Confidence has to be read here, before eventB_eventA is replaced below, or it would
            // be lost with the old map.
            String confidence = (String) ((Map<?, ?>) rule.getRule().get("eventB_eventA")).get("confidence");
            rule.getRule().put("confidence", confidence);

            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("eventB_eventA", timeCond);
            rule.getRule().put("eventB_eventA", eventMap);

            rule.getRule().put("eventB_eventA_inner", "");
            rule.getRule().put("relationType", "trigger");

            // Each key joins the toString forms of three values. For example, eventA {x=1} with no
            // entityA and no eventA_entityA gives "{x=1}nullnull". Two rules share a key only when
            // all three parts print identically.
            String aCondKey = rule.getRule().get("eventA").toString() + rule.getRule().get("entityA") + rule.getRule().get("eventA_entityA");
            rule.getRule().put("_akey_", aCondKey);
            String bCondKey = rule.getRule().get("eventB").toString() + rule.getRule().get("entityB") + rule.getRule().get("eventB_entityB");
            rule.getRule().put("_bkey_", bCondKey);
        });
        return rules;
    }

    /**
     * Expects a JSON object whose "rules" array holds rule objects, and each element's index
     * becomes its ruleId. Null, empty or unparsable text gives an empty list. An exception from
     * any element is rethrown as IllegalArgumentException with a fixed message, so one bad rule
     * fails the whole call.
     */
    public List<InferenceRule> parseNRule(String ruleStr) {
        List<InferenceRule> inferenceRules = new ArrayList<>();

        if (null == ruleStr || ruleStr.isEmpty()) return inferenceRules;

        Map<String, Object> ruleMap = JsonUtils.toObjectMap(ruleStr);
        if (null == ruleMap) return inferenceRules;

        List<?> rules = (List<?>) ruleMap.get("rules");
        int size = rules.size();
        for (int i = 0; i < size; i++) {
            try {
                inferenceRules.add(parse((Map<?, ?>) rules.get(i), i, this::parseComplex));
            } catch (Exception e) {
                throw new IllegalArgumentException("rule invlaid");
            }
        }

        return inferenceRules;
    }

    /**
     * Conditions are applied in list order, so a later condition of the same type overwrites an
     * earlier one's keys. keyMap gathers the _key of each entity and event-entity condition so
     * that, after the loop, they can be appended to the from and to output keys.
     */
    private InferenceRule parse(Map<?, ?> rule, int ruleId, Function<String, Map<String, Object>> parser) {
        InferenceRule inferenceRule = new InferenceRule();
        Map<String, Object> ruleCondition = new HashMap<>();
        ruleCondition.put("ruleId", ruleId); // 规则ID
        ruleCondition.put("ruleName", rule.get("ruleName")); // 规则名称
        Map<String, String> keyMap = new HashMap<>(); // 用来存放条件key
        for (Object cobj : (List<?>) rule.get("conditions")) {
            Map<?, ?> cmap = (Map<?, ?>) cobj;
            String type = (String) cmap.get("type");
            Map<?, ?> cvalue = (Map<?, ?>) cmap.get("value");
            // Path-style conditions keep their text under relConstraints instead of expression. If
            // both are absent, the value stays null and is passed on unchanged.
            String expression = (String) cvalue.get("expression");
            if (null == expression) {
                expression = (String) cvalue.get("relConstraints");
            }
            convertCond(ruleCondition, cmap, type, expression, parser, keyMap);
        }
        Map<?, ?> newRelation = (Map<?, ?>) ((Map<?, ?>) rule.get("output")).get("newRelation");
        // The output's from and to expressions become eventA and eventB. Their _key is removed so
        // it is stored only inside _akey_ and _bkey_, not in the condition maps.
        Map<String, Object> acond = parser.apply((String) ((Map<?, ?>) newRelation.get("from")).get("expression"));
        String akey = (String) acond.remove("_key");
        ruleCondition.put("eventA", acond);
        Map<String, Object> bcond = parser.apply((String) ((Map<?, ?>) newRelation.get("to")).get("expression"));
        String bkey = (String) bcond.remove("_key");
        ruleCondition.put("eventB", bcond);
        // A slot that no condition filled returns null from keyMap, and string concatenation
        // appends "null". For example, akey "[a]" with neither entity condition present gives
        // "[a]nullnull".
        ruleCondition.put("_akey_", akey + keyMap.get("entityA") + keyMap.get("eventA_entityA"));
        ruleCondition.put("_bkey_", bkey + keyMap.get("entityB") + keyMap.get("eventB_entityB"));

        ruleCondition.put("relationType", newRelation.get("typeName")); // 关系类型
        inferenceRule.setRule(ruleCondition);
        return inferenceRule;
    }

    /**
     * Entity and event-entity conditions are parsed through parser and record their _key in
     * keyMap. Path, time/event and object-event conditions store raw strings. An unknown type
     * throws, and parseNRule rewraps the exception.
     */
    private void convertCond(Map<String, Object> ruleCondition,
                             Map<?, ?> condition,
                             String type,
                             String expression,
                             Function<String, Map<String, Object>> parser,
                             Map<String, String> keyMap) {
        switch (type) {
            case "FAULT_CAUSE_INFER_FROM":
                Map<String, Object> fcond = parser.apply(expression); // 告警A的约束
                keyMap.put("entityA", (String) fcond.remove("_key"));
                ruleCondition.put("entityA", fcond); // 告警A的约束
                break;
            case "FAULT_CAUSE_INFER_HAPPENON_FROM":
                // 告警A 要件
                frcondProcess(ruleCondition, condition, expression, parser, keyMap);
                break;
            case "FAULT_CAUSE_INFER_TO":
                Map<String, Object> tcond = parser.apply(expression); // 告警B的约束
                keyMap.put("entityB", (String) tcond.remove("_key"));
                ruleCondition.put("entityB", tcond); // 告警B的约束
                break;
            case "FAULT_CAUSE_INFER_HAPPENON_TO":
                // 告警B 要件
                trcondProcess(ruleCondition, condition, expression, parser, keyMap);
                break;
            case "FAULT_CAUSE_INFER_PATH":
                // 告警A和告警B 要件
                pathParser(ruleCondition, condition, expression);
                break;
            case "FAULT_CAUSE_INFER_TIME_CONSTRAINT":
            // Both types write the same two keys through eventsProcess, so if a rule has both, the
            // one later in the conditions list wins.
            case "FAULT_CAUSE_INFER_EVENT_CONSTRAINT":
                // 告警B 和告警A 要件
                eventsProcess(ruleCondition, condition);
                break;
            case "FAULT_CAUSE_INFER_OBJECTA_EVENTB_CONSTRAINT":
                // 网元A与告警B之间的要件
                ruleCondition.put("objectA_eventB", ((Map<?, ?>) condition.get("value")).get("interObjectConstraints"));
                break;
            case "FAULT_CAUSE_INFER_OBJECTB_EVENTA_CONSTRAINT":
                // 网元B与告警A之间的要件
                ruleCondition.put("objectB_eventA", ((Map<?, ?>) condition.get("value")).get("interObjectConstraints"));
                break;
            default:
                throw new IllegalArgumentException("Illegal argument of type " + type);
        }
    }

    private void eventsProcess(Map<String, Object> ruleCondition, Map<?, ?> condition) {
        // events 时间要件
        Map<String, String> eventMap = new HashMap<>();
        String timeStr = (String) ((Map<?, ?>) condition.get("value")).get("timeConstraints");
        // A null or empty constraint becomes "-1", the same value parseRule fixes for old rules.
        String timeCond = StringUtils.isEmpty(timeStr) ? "-1" : timeStr;
        eventMap.put("eventB_eventA", timeCond);
        ruleCondition.put("eventB_eventA", eventMap);
        // 两个事件域类 object 要件
        ruleCondition.put("eventB_eventA_inner", ((Map<?, ?>) condition.get("value")).get("interObjectConstraints"));
    }

    /**
     * This mirrors frcondProcess for the B side: the parsed condition goes under eventB_entityB,
     * its _key into keyMap, and the raw interObjectConstraints under the _inner key.
     */
    private void trcondProcess(Map<String, Object> ruleCondition, Map<?, ?> condition, String expression,
                               Function<String, Map<String, Object>> parser, Map<String, String> keyMap) {
        Map<String, Object> trcond = parser.apply(expression); // 告警B的约束
        keyMap.put("eventB_entityB", (String) trcond.remove("_key"));
        ruleCondition.put("eventB_entityB", trcond); // 告警B的约束
        ruleCondition.put("eventB_entityB_inner", ((Map<?, ?>) condition.get("value")).get("interObjectConstraints"));
    }

    /**
     * The A-side event-entity condition is handled the same way as trcondProcess handles the B
     * side.
     */
    private void frcondProcess(Map<String, Object> ruleCondition, Map<?, ?> condition, String expression,
                               Function<String, Map<String, Object>> parser, Map<String, String> keyMap) {
        Map<String, Object> frcond = parser.apply(expression); // 告警A的约束
        keyMap.put("eventA_entityA", (String) frcond.remove("_key"));
        ruleCondition.put("eventA_entityA",  frcond); // 告警A的约束
        ruleCondition.put("eventA_entityA_inner", ((Map<?, ?>) condition.get("value")).get("interObjectConstraints"));
    }

    /**
     * With a null expression an empty map is still stored, so entityA_entityB is present whenever
     * a path condition exists.
     */
    private void pathParser(Map<String, Object> ruleCondition, Map<?, ?> condition, String expression) {
        Map<String, String> entityA2EntityB = new HashMap<>();
        if (null != expression) {
            entityA2EntityB.put("relationConditions", expression);
        }
        ruleCondition.put("entityA_entityB", entityA2EntityB); // 网元互联关系

        // 两个故障域类 object 要件
        ruleCondition.put("entityA_entityB_inner", ((Map<?, ?>) condition.get("value")).get("interObjectConstraints"));
    }

    /**
     * Expressions of fewer than 6 tokens that set typeName are returned with only _key and
     * typeName. All others also get a compiled _exprCond_.
     */
    private Map<String, Object> parseComplex(String expression) {
        Map<String, Object> result = new HashMap<>();
        List<ExprParser.Token> tokens = getType(expression, result);
        // The key is the token list's toString and is set before any early return, so both result
        // shapes carry it.
        result.put("_key", tokens.toString());
        // For example, if the expression tokenizes to typeName, EQUAL, X, then 3 < 6 and the
        // result is just {_key, typeName=X}. An expression with six or more tokens is compiled
        // even when it sets typeName.
        if (result.containsKey("typeName") && tokens.size() < 6) { //直接的typeName，不用翻译
            return result;
        }
        Condition cond = ExprCondition.compile(expression, normalizer);
        result.put("_exprCond_", cond);
        return result;
    }

    /**
     * Returns the full token list. It records typeName only when the first token whose word is
     * typeName (ignoring case) is directly followed by the EQUAL token and a value token. The loop
     * stops at that first occurrence even if the operator is not EQUAL, so later typeName tokens
     * are never checked.
     */
    private List<ExprParser.Token> getType(String expression, Map<String, Object> result) {
        List<ExprParser.Token> tokens = ExprParser.PARSER.parseExpr(expression, normalizer);
        for (int i = 0; i < tokens.size(); i++) {
            if (!"typeName".equalsIgnoreCase(tokens.get(i).getWord())) {
                continue;
            }
            ExprParser.Token op = (tokens.size() > i + 1) ? tokens.get(i + 1) : null;
            ExprParser.Token value = (tokens.size() > i + 2) ? tokens.get(i + 2) : null;
            // Token.EQUAL is compared by identity, so only the parser's shared constant matches.
            if (op == ExprParser.Token.EQUAL && value != null) {
                result.put("typeName", value.getWord());
            }
            break;
        }
        return tokens;
    }
}
