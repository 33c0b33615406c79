/*
 * Writes a small graph as text with compressGraph, rebuilds it with buildFromTxt, and checks that
 * the vertices, the edge, a numeric property and the text itself survive the round trip.
 */
package com.huawei.openkg.kginfer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.normal.IndexedGraph;
import com.huawei.openkg.kginfer.model.Schema;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GraphUtilTest {

    @Test
    void textRoundTripKeepsGraph() {
        Schema schema = new Schema();
        SchemaUtil.loadSchema("schema-pkg/schema/dynamic", schema);
        IGraph graph = new IndexedGraph(schema, "g");
        graph.vertex("b1", "Board").get().addProperty("name", "Board 1");
        graph.vertex("a1", "PowerFail").get().addProperty("alarmRaisedTime", "2026-12-01 10:00:00");
        // Calling vertex again with the same id returns the existing vertex, as the vertex count
        // of 2 confirms.
        graph.vertex("a1", "PowerFail").get().addProperty("alarmId", 7);
        graph.relation("e1", "a1", "b1", "happenOn");

        String txt = GraphUtil.compressGraph(graph);
        IGraph back = GraphUtil.buildFromTxt(schema, "back", txt);
        assertEquals(2, back.getVSize());
        assertEquals(1, back.getESize());
        assertEquals("b1", back.getEdgeByType("happenOn").get(0).getToId());
        assertEquals(7, back.getVertex("a1").getProperty("alarmId"));
        assertEquals(lines(txt), lines(GraphUtil.compressGraph(back)));
    }

    private static Set<Object> lines(String txt) {
        // Lines are compared as a set of parsed JSON, so neither line order nor key order inside a
        // line matters.
        return Arrays.stream(txt.split("\\R")).map(JSON::parse).collect(Collectors.toSet());
    }
}
