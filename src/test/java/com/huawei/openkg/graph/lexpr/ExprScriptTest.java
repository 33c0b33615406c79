/*
 * Compiles expression strings with ExprScript.compile and evaluates them against a fixed set of
 * properties, then tests ExprCondition, which reads a graph vertex through a Normalizer. The eval
 * helper binds both from and item to one Variable, so from.kind and item.kind read the same value
 * and any other prefix stays unbound.
 */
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
        props.put("version", "1.2.3");
        props.put("serial", "123456789012345678901234");
        props.put("cleared", "false");
        // The variable receives the path after its own name, so from.level arrives as [level]; any
        // later path parts are ignored.
        Variable from = names -> props.get(names[0]);
        Map<String, Variable> context = new HashMap<>();
        context.put("from", from);
        context.put("item", from);
        return ExprScript.compile(expr).eval(context);
    }

    @Test
    void comparisons() {
        // Equality ignores case, so Board-1 equals board-1.
        assertTrue(eval("from.name == board-1"));
        assertFalse(eval("from.name != BOARD-1"));
        assertTrue(eval("from.level < 4"));
        assertFalse(eval("from.level < 3"));
        assertTrue(eval("from.level >= 3"));
        // level is the long 3 and is compared as a number, so 3 >= 3.5 is false.
        assertFalse(eval("from.level >= 3.5"));
        assertTrue(eval("from.name contains ard"));
        assertTrue(eval("from.name startWith Board"));
        assertTrue(eval("from.name endWith -1"));
        assertFalse(eval("from.name endWith -2"));
        // a number never equals text, and literals that do not parse as numbers stay text
        assertFalse(eval("from.level == fan"));
        assertTrue(eval("from.level != fan"));
        // 1.2.3 does not parse as a number, so it is compared as text; the 24-digit serial, too
        // long for a long, still equals the stored value.
        assertTrue(eval("from.version == 1.2.3"));
        assertTrue(eval("from.serial == 123456789012345678901234"));
    }

    @Test
    void listsAndAlternatives() {
        assertTrue(eval("from.kind in [\"fan\",\"power\"]"));
        assertFalse(eval("from.kind in [\"power\"]"));
        String b64 = Base64.getEncoder().encodeToString("[\"fan\"]".getBytes(StandardCharsets.UTF_8));
        assertTrue(b64.contains("="));
        // A list may also arrive Base64-encoded with each = written as *; the check above makes
        // sure this encoding has padding, so the swap is actually exercised.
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
        // cleared holds the text false, which ! turns into true.
        assertTrue(eval("!item.cleared"));
        // && binds tighter than || after a run of comparisons
        assertTrue(eval("from.kind == power && from.level == 3 || from.level == 3"));
        // A missing property fails every comparison, so both == and != give false; an unbound
        // variable such as other does the same.
        assertFalse(eval("from.missing == fan"));
        assertFalse(eval("from.missing != fan"));
        assertFalse(eval("other.kind == fan"));
    }

    @Test
    void conditionReadsElementProperties() {
        Map<String, Integer> spec = new HashMap<>();
        spec.put("alarmId", 0);
        spec.put("info", 1);
        spec.put("note", 2);
        PSVertex alarm = new PSVertex("a1", "PowerFail", spec);
        alarm.addProperty("alarmId", "1001");
        alarm.addProperty("info", "{\"alarmId\":\"1001\"}");
        alarm.addProperty("note", "");
        // Maps AlarmID to alarmId and PowerFailure to PowerFail before matching, so conditions can
        // use either spelling.
        Normalizer normalizer = new Normalizer().append("AlarmID", "alarmId").append("PowerFailure", "PowerFail");
        assertTrue(ExprCondition.compile("typeName == PowerFail && AlarmID == 1001", normalizer).apply(alarm));
        assertFalse(ExprCondition.compile("typeName == PowerFail && AlarmID == 1002", normalizer).apply(alarm));
        // the normalizer also renames sub-keys and the last value
        assertTrue(ExprCondition.compile("info.AlarmID == 1001", normalizer).apply(alarm));
        assertTrue(ExprCondition.compile("typeName == PowerFailure", normalizer).apply(alarm));
        // note is empty and holds no alarmId, so the sub-key lookup finds nothing and the
        // condition is false.
        assertFalse(ExprCondition.compile("note.alarmId == 1001", normalizer).apply(alarm));
    }
}
