/*
 * Checks rule parsing by editing the example rule text. An unknown condition type is refused at
 * parse time, and a condition on alarmId in place of typeName still selects alarms. Rules whose
 * names carry the symptom prefix are dropped by SchemaUtil.getInferRules.
 */
package com.huawei.openkg.kginfer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.openkg.graph.lexpr.Normalizer;
import com.huawei.openkg.kginfer.model.InferenceRule;
import com.huawei.openkg.kginfer.model.Schema;
import com.huawei.openkg.kginfer.util.SchemaUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RuleParserTest {

    @Test
    void unknownConditionTypeIsRefused() throws IOException {
        String rules = ReteMinusImplTest.exampleRules().replace("FAULT_CAUSE_INFER_PATH", "FAULT_CAUSE_INFER_OTHER");
        RuleParser parser = new RuleParser(new Normalizer());
        assertThrows(IllegalArgumentException.class, () -> parser.parseNRule(rules));
    }

    @Test
    void shortConditionWithoutTypeNameStillFilters() throws IOException {
        String rules = ReteMinusImplTest.exampleRules();
        // The LinkDown has alarmId 2, so alarmId == 2 keeps the single edge and alarmId == 9
        // removes it.
        assertEquals(1, ReteMinusImplTest.infer(rules.replace("typeName == LinkDown", "alarmId == 2"), "board-1", null,
            null).size());
        assertEquals(0, ReteMinusImplTest.infer(rules.replace("typeName == LinkDown", "alarmId == 9"), "board-1", null,
            null).size());
    }

    @Test
    void symptomRulesAreLeftOut() throws IOException {
        String rule = ReteMinusImplTest.exampleRules().trim();
        // two rules: the example's and a copy named as a symptom
        String body = rule.substring(rule.indexOf('[') + 1, rule.lastIndexOf(']'));
        // replaceFirst depends on the exact spacing in the example file; if that spacing differs,
        // the copy keeps its name and the count becomes 2.
        String rules = "{\"rules\":[" + body + "," + body.replaceFirst("\"ruleName\": \"", "\"ruleName\": \"故障现象 ") + "]}";
        Schema schema = new Schema();
        // getInferRules reads the rule text from the additions of the inferenceRule entity.
        schema.entity("inferenceRule").setAdditions(Arrays.asList(rules));

        List<InferenceRule> result = SchemaUtil.getInferRules(schema, new RuleParser(new Normalizer()));
        assertEquals(1, result.size());
        assertEquals("power failure of a board takes its ports down", result.get(0).ruleName());
    }
}
