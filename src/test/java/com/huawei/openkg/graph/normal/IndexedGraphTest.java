/*
 * Checks IndexedGraph on the chain a to b to c. Adding the same edge twice keeps one copy, and an
 * edge needs both of its ends to exist. queryRelations selects edges by the ids at either end, and
 * removing a vertex also removes its edges.
 */
package com.huawei.openkg.graph.normal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.kginfer.model.Schema;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IndexedGraphTest {

    /**
     * a -> b -> c
     */
    private static IGraph chain() {
        IGraph graph = new IndexedGraph(new Schema(), "g");
        for (String id : new String[] {"a", "b", "c"}) {
            graph.vertex(id, "T");
        }
        graph.relation("", "a", "b", "r");
        graph.relation("", "b", "c", "r");
        return graph;
    }

    @Test
    void edgesAreStoredOnceAndNeedBothEnds() {
        IGraph graph = chain();
        // Repeating a->b with type r leaves two edges, while the same ends with type other add a
        // third.
        assertTrue(graph.relation("", "a", "b", "r").isPresent());
        assertEquals(2, graph.getESize());
        assertEquals(1, graph.getVertex("a").outSize());
        assertTrue(graph.relation("", "a", "b", "other").isPresent());
        assertEquals(3, graph.getESize());

        // An end that is not a vertex gives no edge and leaves the count at 3.
        assertFalse(graph.relation("", "a", "nowhere", "r").isPresent());
        assertEquals(3, graph.getESize());
    }

    @Test
    void queryByIds() {
        IGraph graph = chain();
        List<String> ids = Arrays.asList("a", "b");
        // For ids a and b, the from-matches are a->b and b->c, the to-match is a->b, and the
        // both-ends match is a->b. The either-end query gives 3 because a->b counts once for each
        // matching end. The unknown mode 4 gives none.
        assertEquals(2, graph.queryRelations(ids, IGraph.ID_FROM).size());
        assertEquals(1, graph.queryRelations(ids, IGraph.ID_TO).size());
        assertEquals("b", graph.queryRelations(ids, IGraph.ID_TO).get(0).getToId());
        assertEquals(1, graph.queryRelations(ids, IGraph.ID_FROM_AND_TO).size());
        assertEquals("a", graph.queryRelations(ids, IGraph.ID_FROM_AND_TO).get(0).getFromId());
        assertEquals(3, graph.queryRelations(ids, IGraph.ID_FROM_OR_TO).size());
        assertEquals(0, graph.queryRelations(ids, 4).size());
    }

    @Test
    void removalsLeaveNoTrace() {
        IGraph graph = chain();
        assertEquals(1, graph.removeEdgeIf(edge -> edge.getFromId().equals("a")));
        assertEquals(0, graph.queryRelations(Arrays.asList("a"), IGraph.ID_FROM).size());

        // Removing c also drops b->c; a->b is already gone, so no edge remains.
        assertEquals(1, graph.removeVertexIf(vertex -> vertex.getId().equals("c")));
        assertEquals(2, graph.getVertexsByType("T").size());
        assertEquals(0, graph.queryRelations(Arrays.asList("b"), IGraph.ID_FROM).size());
        assertEquals(0, graph.getESize());
    }
}
