/*
 * Static helpers that summarise a graph for display. Vertices with no incoming edges are treated
 * as root causes, either by type or by id. triggerGraph flattens a graph into numbered nodes and
 * links keyed by vertex type, typeTriggerGraph collapses it into a new graph whose vertices are
 * vertex types, and toTree hangs the graph below a synthetic root whose children are the root
 * causes. TreeNode, TriggerNode and TriggerRelation are plain holders read through their getters.
 */
package com.huawei.openkg.kginfer.impl;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.Vertex;
import com.huawei.openkg.graph.normal.IndexedGraph;
import com.huawei.openkg.kginfer.api.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class Functions {
    /**
     * Node built by toTree; rootCause stays null rather than false for nodes below the first
     * level.
     */
    public static class TreeNode {
        String id;
        String name;
        Boolean rootCause;
        List<TreeNode> children = new ArrayList<>();

        TreeNode() {
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<TreeNode> getChildren() {
            return children;
        }

        public Boolean getRootCause() {
            return rootCause;
        }
    }

    static class TriggerNode {
        String name;
        /**
         * group stays 1 and level 0, since triggerGraph sets neither.
         */
        int group = 1;
        int id;
        Boolean rootCause;
        int level;

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        public int getGroup() {
            return group;
        }

        public Boolean getRootCause() {
            return rootCause;
        }

        public int getId() {
            return id;
        }
    }

    static class TriggerRelation {
        /**
         * source and target hold TriggerNode ids, not graph vertex ids.
         */
        int source;
        int target;
        int value;

        public int getSource() {
            return source;
        }

        public int getTarget() {
            return target;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns the distinct types of vertices with no incoming edges; several such vertices of one
     * type appear once, in HashSet order.
     */
    public static List<String> rootCauses(IGraph rltGraph) {
        Set<String> rootCause = new HashSet<>();

        rltGraph.foreachV(vertex -> {
            if (vertex.inSize() == 0) {
                rootCause.add(vertex.getType());
            }
        });

        return new ArrayList<>(rootCause);
    }

    public static Map<String, Object> triggerGraph(IGraph graph) {
        Map<String, Object> rlt = new HashMap<>();

        Collection<String> rcs = rootCauseIds(graph);
        List<Object> entities = new ArrayList<>(graph.getVSize());
        // Counter is an AtomicInteger because the lambda cannot assign a local variable.
        AtomicInteger id = new AtomicInteger(0);
        Map<String, Integer> idMap = new HashMap<>(graph.getVSize());
        graph.foreachV(vertex -> {
            TriggerNode tn = new TriggerNode();
            tn.name = vertex.getType();
            tn.id = id.getAndIncrement();
            if (rcs.contains(vertex.getId())) {
                tn.rootCause = true;
            }
            // Keyed by type, so for two vertices of type T given ids 0 and 1, the map keeps 1 and
            // every edge touching either resolves to node 1.
            idMap.put(tn.name, tn.id);
            entities.add(tn);
        });
        rlt.put(Constant.ENTITIES, entities);

        List<Object> relations = new ArrayList<>(graph.getESize());
        graph.foreachE(edge -> {
            TriggerRelation tr = new TriggerRelation();
            // Edge ends are mapped to node ids through their vertex type; value is fixed at 1, so
            // parallel edges become separate links of weight 1.
            tr.source = idMap.get(graph.getVertex(edge.getFromId()).getType());
            tr.target = idMap.get(graph.getVertex(edge.getToId()).getType());
            tr.value = 1;
            relations.add(tr);
        });
        rlt.put(Constant.RELATIONS, relations);

        return rlt;
    }

    public static IGraph typeTriggerGraph(IGraph rltGraph) {
        // Vertices are keyed and named by type, so every vertex of one type collapses into one;
        // vertices without edges are not carried over.
        IGraph tgraph = new IndexedGraph(rltGraph.getSchema(), "tg");

        rltGraph.foreachE(edge -> {
            String fromId = rltGraph.getVertex(edge.getFromId()).getType();
            String toId = rltGraph.getVertex(edge.getToId()).getType();
            tgraph.vertex(fromId, fromId);
            tgraph.vertex(toId, toId);
            tgraph.relation("", fromId, toId, "trigger");
        });

        return tgraph;
    }

    public static TreeNode toTree(IGraph tgraph) {
        TreeNode root = new TreeNode();
        root.id = "root";
        root.name = "root";
        // Ids of vertices with no incoming edges become the first-level children of the synthetic
        // root.
        Collection<String> rcs = rootCauseIds(tgraph);
        // Shared across the whole recursion so each vertex id gets one TreeNode; vertices
        // reachable only through a cycle with no in-degree-zero entry never appear.
        Map<String, TreeNode> nodeCache = new HashMap<>();
        buildTreeNode(root, rcs, tgraph, nodeCache);

        return root;
    }

    private static void buildTreeNode(TreeNode midRoot, Collection<String> children, IGraph graph,
                                      Map<String, TreeNode> nodeCache) {
        children.forEach(child -> {
            Vertex vchild = graph.getVertex(child);
            if (vchild != null) {
                TreeNode childNode = nodeCache.get(child);
                // First visit: the node is cached before recursing, so a cycle leading back to it
                // hits the cache instead of recursing again.
                if (childNode == null) {
                    childNode = new TreeNode();
                    childNode.id = child;
                    childNode.name = vchild.getType();
                    if (midRoot.name.equals("root")) {
                        // 第一层为根因节点
                        childNode.rootCause = true;
                    }
                    nodeCache.put(child, childNode);
                    midRoot.children.add(childNode);
                    // Targets of this vertex's outgoing edges, queried by source id, form the next
                    // level.
                    List<String> childrenIds = graph.queryRelations(Arrays.asList(child), IGraph.ID_FROM).stream()
                            .map(edge -> edge.getToId())
                            .collect(Collectors.toList());
                    buildTreeNode(childNode, childrenIds, graph, nodeCache);
                } else {
                    // Already built: the same node object is attached under this parent too, so
                    // shared descendants appear under several parents without being expanded
                    // again.
                    midRoot.children.add(childNode);
                }
            }
        });
    }

    /**
     * Same in-degree test as rootCauses but collects ids, so each qualifying vertex counts even
     * when types repeat.
     */
    public static Collection<String> rootCauseIds(IGraph rltGraph) {
        Set<String> rootCause = new HashSet<>();

        rltGraph.foreachV(vertex -> {
            if (vertex.inSize() == 0) {
                rootCause.add(vertex.getId());
            }
        });

        return rootCause;
    }
}
