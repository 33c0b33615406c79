package com.huawei.openkg.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ITMainTest {

    /**
     * Runs the command line entry point and returns what it printed on stdout.
     */
    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            ITMain.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void exampleGivesRootCauseAndTriggerGraph() {
        JSONObject out = JSON.parseObject(run("example/schema-pkg", "example/data.json"));
        assertTrue(out.getBooleanValue("analyze_success"));
        assertEquals("v1.0.0", out.getString("engine_ver"));
        assertEquals("PowerFail", out.getString("root_cause_en_US"));

        JSONObject graph = JSON.parseObject(out.getString("rlt_graph"));
        assertEquals(2, graph.getJSONArray("entities").size());
        JSONObject edge = graph.getJSONArray("relations").getJSONObject(0);
        JSONObject cause = graph.getJSONArray("entities").getJSONObject(edge.getIntValue("source"));
        JSONObject effect = graph.getJSONArray("entities").getJSONObject(edge.getIntValue("target"));
        assertEquals("PowerFail", cause.getString("name"));
        assertEquals("LinkDown", effect.getString("name"));

        // root -> PowerFail (the root cause) -> LinkDown
        JSONObject root = JSON.parseObject(out.getString("fault_chain"));
        assertEquals("root", root.getString("id"));
        JSONObject first = root.getJSONArray("children").getJSONObject(0);
        assertEquals("PowerFail", first.getString("name"));
        assertTrue(first.getBooleanValue("rootCause"));
        assertEquals("LinkDown", first.getJSONArray("children").getJSONObject(0).getString("name"));
    }
}
