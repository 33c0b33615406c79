/*
 * Runs the whole inference path on four in-memory entities: a board, a port whose boardId names a
 * board, a PowerFail on the board and a LinkDown on the port. The infer helper builds the schema,
 * the package data and an InferTask. It then calls load, compute and inference in that order and
 * collects the edges of the resulting graph. The tests vary the rule text, the port's board, the
 * time window and the raise times.
 */
package com.huawei.openkg.kginfer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.Relation;
import com.huawei.openkg.graph.lexpr.Normalizer;
import com.huawei.openkg.kginfer.api.KgInferService;
import com.huawei.openkg.kginfer.model.PackageData;
import com.huawei.openkg.kginfer.model.Schema;
import com.huawei.openkg.kginfer.util.SchemaUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The example's schema and rule (a PowerFail on a board triggers a LinkDown on its port, within 5
 * minutes) on alarms one minute apart.
 */
class ReteMinusImplTest {

    /**
     * The path is resolved against the working directory, so the tests must run from the project
     * root; other tests edit this text by exact string replacement.
     */
    static String exampleRules() throws IOException {
        return Files.readString(Paths.get("example/schema-pkg/inference-rule/inferenceRule.json"));
    }

    /**
     * kv holds name and value pairs; an odd count fails on kv[i + 1].
     */
    static Map<String, Object> entity(String type, String id, String... kv) {
        Map<String, Object> map = new HashMap<>();
        map.put("typeName", type);
        map.put("serialNo", id);
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Runs load, compute and inference and returns the inferred edges.
     */
    static List<Relation> infer(String rules, String portBoard, String start, String end) throws IOException {
        // The default raise times put the PowerFail one minute before the LinkDown.
        return infer(rules, portBoard, start, end, "2026-12-01 10:00:00", "2026-12-01 10:01:00");
    }

    static List<Relation> infer(String rules, String portBoard, String start, String end, String raisedB,
        String raisedA) throws IOException {
        Schema schema = new Schema();
        SchemaUtil.parseDynamicSchema(new FileInputStream("example/schema-pkg/schema/schemaFile_DYNAMIC.json"), schema);
        PackageData pd = new PackageData();
        pd.setEntities(new ArrayList<>(Arrays.asList(entity("Board", "board-1"),
            entity("Port", "port-1", "boardId", portBoard),
            entity("PowerFail", "a1", "alarmId", "1", "alarmRaisedTime", raisedB, "objectId", "board-1"),
            entity("LinkDown", "a2", "alarmId", "2", "alarmRaisedTime", raisedA, "objectId", "port-1"))));
        // No relations are given; the has edge between port and board comes from the boardId
        // property, as the board-2 case shows.
        pd.setRelations(new ArrayList<>());
        Map<String, List<PackageData>> data = new HashMap<>();
        data.put("/tmp/pkg", new ArrayList<>(Arrays.asList(pd)));

        Normalizer normalizer = new Normalizer();
        // The same normalizer serves both rule parsing and the task, so names in rules and in data
        // are mapped alike.
        InferTask task = new InferTask(1, schema, data, start, end, new RuleParser(normalizer).parseNRule(rules));
        task.setNormalizer(normalizer);
        KgInferService engine = new ReteMinusImpl(task);
        engine.load();
        engine.compute();
        List<Relation> edges = new ArrayList<>();
        engine.inference().foreachE(edges::add);
        return edges;
    }

    @Test
    void timeWindowMustHoldBothAlarms() throws IOException {
        // A window that starts 30 seconds after the PowerFail holds only the LinkDown, so no pair
        // forms.
        assertEquals(0, infer(exampleRules(), "board-1", "2026-12-01 10:00:30", "2026-12-01 11:00:00").size());

        List<Relation> edges = infer(exampleRules(), "board-1", "2026-12-01 09:00:00", "2026-12-01 11:00:00");
        assertEquals(1, edges.size());
        // The edge points from the cause (the rule's "to" alarm) to its effect.
        assertEquals("a1", edges.get(0).getFromId());
        assertEquals("a2", edges.get(0).getToId());
        assertEquals("trigger", edges.get(0).getType());
    }

    @Test
    void pairNeedsTimeLimitAndPath() throws IOException {
        String zeroMinutes = exampleRules().replace("\"timeConstraints\": \"5\"", "\"timeConstraints\": \"0\"");
        // With no window, a limit of 0 minutes rejects alarms one minute apart, while -1 sets no
        // limit and gives the edge.
        assertEquals(0, infer(zeroMinutes, "board-1", null, null).size());
        String noLimit = exampleRules().replace("\"timeConstraints\": \"5\"", "\"timeConstraints\": \"-1\"");
        assertEquals(1, infer(noLimit, "board-1", null, null).size());
        // Alarms whose raise times do not parse fail a limit.
        assertEquals(0, infer(exampleRules(), "board-1", null, null, "", "").size());

        // The port belongs to another board, so no "has" edge links the two entities.
        assertEquals(0, infer(exampleRules(), "board-2", null, null).size());
    }
}
