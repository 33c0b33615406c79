/*
 * Converts a graph to and from text with one JSON object per line. compressGraph writes every
 * vertex and then every edge. buildFromTxt reads such text back into a new IndexedGraph under the
 * given schema, treating lines with a fromId key as relations and all others as vertices. The keys
 * written by convertNode and convertEdge are the same keys buildNode and buildEdge read, so output
 * can be read back. The text is plain JSON lines, not compressed.
 */
package com.huawei.openkg.kginfer.util;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.Relation;
import com.huawei.openkg.graph.Vertex;
import com.huawei.openkg.graph.normal.IndexedGraph;
import com.huawei.openkg.kginfer.model.Schema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphUtil {
    private static final Logger LOG = LoggerFactory.getLogger(GraphUtil.class);

    public static String compressGraph(IGraph graph) {
        StringBuilder buf = new StringBuilder();
        // A null graph yields the empty string.
        if (graph != null) {
            graph.foreachV(vertex ->
                    buf.append(JsonUtils.toJSON(convertNode(vertex))).append(System.lineSeparator()));
            graph.foreachE(edge ->
                    buf.append(JsonUtils.toJSON(convertEdge(edge))).append(System.lineSeparator()));
        }
        return buf.toString();
    }

    /**
     * Each line must hold id and typeName, plus fromId and toId for an edge. An IOException stops
     * reading and returns the graph built up to that point.
     */
    public static IGraph buildFromTxt(Schema schema, String graphName, String graphTxt) {
        IGraph graph = new IndexedGraph(schema, graphName);
        try (BufferedReader br = new BufferedReader(new StringReader(graphTxt))) {
            String line = br.readLine();
            while (line != null) {
                Map<String, Object> map = JsonUtils.toObjectMap(line);
                if (map.containsKey("fromId")) {
                    Relation relation = buildEdge(map, graph);
                    graph.addE(relation);
                } else {
                    Vertex vertex = buildNode(map, graph);
                    graph.addV(vertex);
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            LOG.error("build result graph from txt fail: {}", e.getMessage());
        }
        return graph;
    }

    private static Vertex buildNode(Map<String, Object> nodeMap, IGraph graph) {
        // The graph creates the vertex from its id and type. Optional.get throws
        // NoSuchElementException if the graph returns none, and the vertex is added to the graph
        // only by the caller.
        Vertex vertex = graph.vertex(nodeMap.get("id").toString(), nodeMap.get("typeName").toString()).get();
        Map<String, Object> props = JsonUtils.toObjectMap(nodeMap.get("properties"));
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            vertex.addProperty(entry.getKey(), entry.getValue());
        }
        return vertex;
    }

    private static Relation buildEdge(Map<String, Object> edgeMap, IGraph graph) {
        String id = edgeMap.get("id").toString();
        String fromId = edgeMap.get("fromId").toString();
        String toId = edgeMap.get("toId").toString();
        String typeName = edgeMap.get("typeName").toString();
        // The relation is built from its id, endpoint ids and type. Optional.get throws if the
        // graph returns none.
        Relation relation = graph.relation(id, fromId, toId, typeName).get();
        Map<String, Object> props = JsonUtils.toObjectMap(edgeMap.get("properties"));
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            relation.addProperty(entry.getKey(), entry.getValue());
        }
        return relation;
    }

    private static Map<String, Object> convertNode(Vertex node) {
        Map<String, Object> nodeMap = new HashMap<>();
        nodeMap.put("id", node.getId());
        nodeMap.put("typeName", node.getType());
        Map<String, Object> props = new HashMap<>();
        // Properties are copied into a new map, so the JSON reflects the vertex at the time of the
        // call.
        node.properties((propName, propValue) -> props.put(propName, propValue));
        nodeMap.put("properties", props);
        return nodeMap;
    }

    private static Map<String, Object> convertEdge(Relation relation) {
        Map<String, Object> edgeMap = new HashMap<>();
        edgeMap.put("fromId", relation.getFromId());
        edgeMap.put("toId", relation.getToId());
        edgeMap.put("typeName", relation.getType());
        edgeMap.put("id", relation.getId());
        Map<String, Object> props = new HashMap<>();
        relation.properties((propName, propValue) -> props.put(propName, propValue));
        // Edges without properties omit the key, while vertices always write it. For such an edge,
        // buildEdge passes null from the map into JsonUtils.toObjectMap.
        if (!props.isEmpty()) {
            edgeMap.put("properties", props);
        }
        return edgeMap;
    }
}
