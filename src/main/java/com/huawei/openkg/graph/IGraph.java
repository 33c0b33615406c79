/*
 * Contract for a property graph store: lookup, insertion, counts, listing by type, and queries
 * driven by the condition classes or by a set of ids with an idCond code. Its default methods let
 * an implementation skip optional features. groupBy returns an empty map, the remove methods
 * report zero removals, and the iteration methods and printInfo do nothing until overridden.
 */
package com.huawei.openkg.graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface IGraph {
    String ID = "id";
    String TYPE_NAME = "typeName";

    /**
     * Integer codes passed as idCond to queryRelations(Collection, int).
     */
    int ID_FROM = 0;
    int ID_TO = 1;
    int ID_FROM_AND_TO = 2;
    int ID_FROM_OR_TO = 3;

    GSchema getSchema();

    String getGraphName();

    Optional<Vertex> vertex(String vType, String vId);

    Optional<Relation> relation(String from, String to, String eType, String eId);

    boolean addV(Vertex vertex);

    boolean addE(Relation edge);

    Vertex getVertex(String vId);

    int getVSize();

    int getESize();

    List<Vertex> getVertexsByType(String typeName);

    List<Relation> getEdgeByType(String edgeType);

    List<Relation> queryRelations(RelationQueryCond collect);

    List<Relation> queryRelations(RelationQueryCond cond, boolean bothDirect);

    List<Vertex> queryVertices(VertexQueryCond cond);

    List<Vertex> queryVertices(Condition cond);

    /**
     * Looks up each id through getVertex in collection order and drops ids with no vertex; a
     * repeated id yields its vertex again.
     */
    default List<Vertex> queryVertexById(Collection<String> ids) {
        return ids.stream().map(s -> getVertex(s)).filter(v -> v!=null).collect(Collectors.toList());
    }

    List<Relation> queryRelations(RelationCondition cond, boolean bothDirect);

    List<Relation> queryRelations(Collection<String> ids, int idCond);

    default Map<String, List<Relation>> groupBy(Collection<String> vIds, int idCond, VertexQueryCond cond) {
        return new HashMap<>();
    }

    default int removeVertexIf(Predicate<Vertex> filter) {
        return 0;
    }

    default int removeEdgeIf(Predicate<Relation> filter) {
        return 0;
    }

    default void foreachV(Consumer<Vertex> consumer) {

    }

    default void foreachE(Consumer<Relation> consumer) {

    }

    default void printInfo() {
    }
}
