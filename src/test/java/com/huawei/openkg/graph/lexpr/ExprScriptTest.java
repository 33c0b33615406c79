package com.huawei.openkg.graph.lexpr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.openkg.graph.Variable;
import com.huawei.openkg.graph.normal.PSVertex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExprScriptTest {

    private static boolean eval(String expr) {
        Map<String, Object> props = new HashMap<>();
        props.put("name", "Board-1");
        props.put("level", 3L);
        props.put("kind", "fan");
        Variable from = names -> props.get(names[0]);
        Map<String, Variable> context = new HashMap<>();
        context.put("from", from);
        return ExprScript.compile(expr).eval(context);
    }

    @Test
    void comparisons() {
        assertTrue(eval("from.name == board-1"));
        assertFalse(eval("from.name != BOARD-1"));
        assertTrue(eval("from.level < 4"));
        assertFalse(eval("from.level < 3"));
        assertTrue(eval("from.level >= 3"));
        assertFalse(eval("from.level >= 3.5"));
        assertTrue(eval("from.name contains ard"));
        assertTrue(eval("from.name startWith Board"));
        assertTrue(eval("from.name endWith -1"));
        assertFalse(eval("from.name endWith -2"));
    }

    @Test
    void listsAndAlternatives() {
        assertTrue(eval("from.kind in [\"fan\",\"power\"]"));
        assertFalse(eval("from.kind in [\"power\"]"));
        String b64 = Base64.getEncoder().encodeToString("[\"fan\"]".getBytes(StandardCharsets.UTF_8));
        assertTrue(b64.contains("="));
        assertTrue(eval("from.kind in " + b64.replace("=", "*")));
        assertTrue(eval("from.kind !in [\"power\"]"));
        assertTrue(eval("from.kind == power|fan"));
        assertFalse(eval("from.kind == power|board"));
    }

    @Test
    void logicBracketsAndMissingValues() {
        assertTrue(eval("from.kind == fan && (from.level > 5 || from.level == 3)"));
        assertFalse(eval("(from.kind == fan && from.level > 5) || from.level == 4"));
        assertTrue(eval("!(from.kind == power)"));
        assertFalse(eval("from.missing == fan"));
        assertFalse(eval("from.missing != fan"));
        assertFalse(eval("other.kind == fan"));
    }

    @Test
    void conditionReadsElementProperties() {
        Map<String, Integer> spec = new HashMap<>();
        spec.put("alarmId", 0);
        PSVertex alarm = new PSVertex("a1", "PowerFail", spec);
        alarm.addProperty("alarmId", "1001");
        Normalizer normalizer = new Normalizer().append("AlarmID", "alarmId");
        assertTrue(ExprCondition.compile("typeName == PowerFail && AlarmID == 1001", normalizer).apply(alarm));
        assertFalse(ExprCondition.compile("typeName == PowerFail && AlarmID == 1002", normalizer).apply(alarm));
    }
}
