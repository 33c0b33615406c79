/*
 * Turns lists of raw maps into graph vertices and relations. For each map it derives ids with the
 * inner IDGenerator, asks the shared IGraph for the matching vertex or relation, copies every map
 * entry onto it as a property and collects the results. Maps for which the graph yields nothing
 * are skipped.
 */
package com.huawei.openkg.kginfer.impl;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.Relation;
import com.huawei.openkg.graph.Vertex;
import com.huawei.openkg.kginfer.api.Constant;
import com.huawei.openkg.kginfer.model.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class DataParser {
    /**
     * Every vertex and relation returned comes from this graph's vertex and relation calls.
     */
    private IGraph graph;
    private IDGenerator idGen = new IDGenerator();

    public DataParser(Schema schema, IGraph graph) {
        this.graph = graph;
    }

    public List<Vertex> parseVertices(List<Map<String, Object>> entities, Schema schema) {
        List<Vertex> vertices = new ArrayList<>();
        for (Map<String, Object> map : entities) {
            String type = (String) map.get(Constant.TYPE_NAME);
            // Ids come from serialNo, "_id" or "id" in that order; with none present a random UUID
            // is used, so two parses of the same id-less map give different ids.
            String id = idGen.entityId(type, map);
            Optional<Vertex> vopt = graph.vertex(id, type);
            // Maps for which the graph returns no vertex are dropped, so the result can be shorter
            // than the input.
            if (!vopt.isPresent()) {
                continue;
            }
            Vertex vertex = vopt.get();
            // Every entry, including typeName and the id key itself, is copied as a property.
            filterVertex(map, vertex);
            vertices.add(vertex);
        }
        return vertices;
    }

    private void filterVertex(Map<String, Object> map, Vertex vertex) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            vertex.addProperty(entry.getKey(), entry.getValue());
        }
    }

    public List<Relation> parseRelations(List<Map<String, Object>> relations, Schema schema) {
        List<Relation> edges = new ArrayList<>();
        for (Map<String, Object> map : relations) {
            String type = (String) map.get(Constant.TYPE_NAME);
            // fromId and toId throw IllegalArgumentException when no source or target key exists,
            // which ends the whole parse, whereas an absent relation only skips that map.
            String fromId = idGen.fromId(map);
            String toId = idGen.toId(map);
            // The relation is requested by source id, target id and type; an empty Optional skips
            // this map.
            Optional<Relation> ropt = graph.relation("", fromId, toId, type);
            if (!ropt.isPresent()) {
                continue;
            }
            Relation relation = ropt.get();
            filterRelation(map, relation);
            edges.add(relation);
        }
        return edges;
    }

    private void filterRelation(Map<String, Object> map, Relation relation) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            relation.addProperty(entry.getKey(), entry.getValue());
        }
    }

    class IDGenerator {
        /**
         * Order sets precedence: a map holding both serialNo 7 and id 3 gets the id "7".
         */
        private List<String> idCandidates = Arrays.asList(Constant.SERIAL_NO, "_id", "id");

        public String entityId(String type, Map<String, Object> map) {
            for (String idKey : idCandidates) {
                Object value = map.get(idKey);
                // A key mapped to null counts as absent and the next candidate is tried.
                if (value != null) {
                    return String.valueOf(value);
                }
            }

            return UUID.randomUUID().toString();
        }

        public String fromId(Map<String, Object> map) {
            // containsKey, unlike entityId's null check, accepts a key mapped to null, which
            // String.valueOf turns into the id "null".
            if (map.containsKey(Constant.FROM_ID)) {
                return String.valueOf(map.get(Constant.FROM_ID));
            }
            if (map.containsKey(Constant.FROM_SERIAL_NO)) {
                return String.valueOf(map.get(Constant.FROM_SERIAL_NO));
            }

            if (map.containsKey("_from")) {
                return String.valueOf(map.get("_from"));
            }

            throw new IllegalArgumentException("no fromId");
        }

        /**
         * Same precedence as fromId: toId, then toSerialNo, then "_to".
         */
        public String toId(Map<String, Object> map) {
            if (map.containsKey(Constant.TO_ID)) {
                return String.valueOf(map.get(Constant.TO_ID));
            }
            if (map.containsKey(Constant.TO_SERIAL_NO)) {
                return String.valueOf(map.get(Constant.TO_SERIAL_NO));
            }

            if (map.containsKey("_to")) {
                return String.valueOf(map.get("_to"));
            }

            throw new IllegalArgumentException("no toId");
        }
    }
}
