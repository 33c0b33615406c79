/*
 * Adds relations of one schema relation type between vertices of its from-type and to-type for
 * which a boolean expression holds, counting the relations obtained. execute runs the pass once
 * and logs instead of throwing on failure; the counters can then be read through the getters.
 * Pairs are tried as a full cross product, so the number of evaluations is fromCount times
 * toCount.
 */
package com.huawei.openkg.kginfer.impl;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.Relation;
import com.huawei.openkg.graph.Variable;
import com.huawei.openkg.graph.Vertex;
import com.huawei.openkg.graph.lexpr.ExprScript;
import com.huawei.openkg.kginfer.model.SchemaRelation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationComputing {
    private static final Logger LOG = LoggerFactory.getLogger(RelationComputing.class);
    private SchemaRelation schemaRelation;
    private IGraph graph;
    /**
     * Only used in the log message and not assigned here, so it logs as null.
     */
    private String taskId;
    /**
     * Counts pairs whose condition held and for which addE reported a relation.
     */
    protected int relationCount = 0;
    private String relationType;
    private int fromCount = 0;
    private int toCount = 0;
    private ExprScript exprCondition;

    public RelationComputing(SchemaRelation schemaRelation,
                             IGraph graph, ExprScript exprCondition) {
        this.schemaRelation = schemaRelation;
        this.relationType = schemaRelation.getTypeName();
        this.graph = graph;
        this.exprCondition = exprCondition;
    }

    public SchemaRelation getSchemaRelation() {
        return schemaRelation;
    }

    public int getRelationCount() {
        return relationCount;
    }

    public String getRelationType() {
        return relationType;
    }

    public int getFromCount() {
        return fromCount;
    }

    public int getToCount() {
        return toCount;
    }

    protected List<Vertex> getFromVertex() {
        return graph.getVertexsByType(getSchemaRelation().getFromType());
    }

    protected List<Vertex> getToVertex() {
        return graph.getVertexsByType(getSchemaRelation().getToType());
    }


    /**
     * True whenever the graph yields a relation for the pair, without checking whether it existed
     * before.
     */
    protected boolean addE(String relationTypeName, Vertex from, Vertex to) {
        Optional<Relation> ropt = graph.relation("", from.getId(), to.getId(), relationTypeName);
        return ropt.isPresent();
    }

    protected void execute() {
        // Any exception, including one thrown by the expression, ends the pass early; the counters
        // keep the values reached so far.
        try {
            doComputingNewRelations();
        } catch (Exception e) {
            LOG.error("Computing New Relation fail", e);
        }
    }

    private void doComputingNewRelations() {
        // A missing endpoint type stops the pass before any vertex lookup, leaving all counts at
        // 0.
        if (isEmpty(schemaRelation.getFromType()) || isEmpty(schemaRelation.getToType())) {
            LOG.error("task:{}, invalid schema-relation: {}, from-to:{}->{}", taskId, schemaRelation.getTypeName(),
                    schemaRelation.getFromType(), schemaRelation.getToType());
            return;
        }

        // Without a condition no pair is evaluated and nothing is added.
        if (exprCondition == null) {
            return;
        }

        doSingleComputingRelationsEx(schemaRelation.getTypeName());
    }

    private void doSingleComputingRelationsEx(String relationTypeName) {
        List<Vertex> fromVertices = getFromVertex();
        List<Vertex> toVertices = getToVertex();

        // Recorded before the loop, so 3 from-vertices and 4 to-vertices give counts 3 and 4 and
        // 12 evaluations even if evaluation later fails.
        fromCount = fromVertices.size();
        toCount = toVertices.size();

        for (Vertex fromVertex : fromVertices) {
            for (Vertex toVertex : toVertices) {
                computeRelation(relationTypeName, fromVertex, toVertex);
            }
        }
    }

    private void computeRelation(String relationTypeName, Vertex fromVertex, Vertex toVertex) {
        // Fresh context per pair; the expression sees the two vertices as the variables from and
        // to.
        Map<String, Variable> context = new HashMap<>(2);
        context.put("from", fromVertex);
        context.put("to", toVertex);
        boolean bval = exprCondition.eval(context);
        if (!bval) {
            return;
        }

        if (addE(relationTypeName, fromVertex, toVertex)) {
            relationCount++;
        }
    }

    /**
     * Null and empty strings both count as empty; a string of spaces does not.
     */
    private static final boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
