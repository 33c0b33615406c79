/*
 * Keeps an in-memory graph: vertices by id in a concurrent map, plus per-type lists of vertices
 * and of edges, while every edge object is also held in the out-list of its source PSVertex and
 * the in-list of its target. Adding a vertex inserts it by id and then appends it to its type
 * list; adding an edge needs both endpoints present, checks for duplicates on one endpoint, links
 * both endpoints and then appends to the edge type list. Queries that give vertex ids start from
 * those vertices' edge lists; otherwise they scan the type lists, and the results are then
 * filtered with the inherited match methods. Each type list is a plain ArrayList that writers lock
 * on itself; readers copy it through snapshot under the same lock. Removing a vertex first removes
 * its edges, which in turn need both endpoints still in the id map.
 */
package com.huawei.openkg.graph.normal;

import com.huawei.openkg.graph.AbstractGraph;
import com.huawei.openkg.graph.Condition;
import com.huawei.openkg.graph.GSchema;
import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.Relation;
import com.huawei.openkg.graph.RelationCondition;
import com.huawei.openkg.graph.RelationQueryCond;
import com.huawei.openkg.graph.Vertex;
import com.huawei.openkg.graph.VertexQueryCond;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 原始图. 存放节点和边两个维度的索引,可用于任何查询.
 */
public class IndexedGraph extends AbstractGraph implements IGraph{
    
    private static final Logger LOG = LoggerFactory.getLogger(IndexedGraph.class);

    /**
     * Only the starting capacity of the id map, not a limit on the number of vertices.
     */
    private static final int DEFAULT_V_SIZE=10000;
    
    //实体点信息, 所有实体点, id->点
    private Map<String, Vertex> vertexes = new ConcurrentHashMap<String,Vertex>(DEFAULT_V_SIZE);
    
    //关系信息, 所有边都在点的出边里面, typename -> List<edge>
    private Map<String, List<Relation>> edges = new ConcurrentHashMap<String,List<Relation>>();
    
    //点的索引, typename -> List<vertex>
    private Map<String,List<Vertex>> vIndexes = new ConcurrentHashMap<String,List<Vertex>>();

    //图的schema
    private GSchema schema;
    
    //图名称
    private String graphName;
    
    /**
     * Both arguments are required; a null throws NullPointerException with the given message.
     */
    public IndexedGraph(GSchema schema, String graphName){
        this.schema = Objects.requireNonNull(schema, "Schema is null");
        this.graphName = Objects.requireNonNull(graphName, "Graph name is null");
    }
    
    @Override
    public GSchema getSchema(){
        return this.schema;
    }
    
    @Override
    public String getGraphName(){
        return this.graphName;
    }
    
    @Override
    public Optional<Vertex> vertex(String id,String type){
        // An existing vertex is returned for a known id even when its type differs from the type
        // argument.
        Vertex vert = vertexes.get(id);
        if (vert != null) {
            return Optional.of(vert);
        }
        
        // The schema's type spec becomes the property name-to-slot map of the new vertex.
        PSVertex vertex = new PSVertex(id, type, schema.getTypeSpec(type));
        // addV fails if another thread inserted the same id after the lookup above, and the result
        // is then empty.
        if(addV(vertex)){
            return Optional.of(vertex);
        }
        return Optional.empty();
    }
    
    @Override
    public Optional<Relation> relation(String rid, String fromId,String toId,String type){

        // Empty when either endpoint id is unknown; when an equal edge already exists, addE still
        // returns true, so the new, unstored object is returned.
        PSRelation edge = new PSRelation(rid,fromId,toId,null,null,type,schema.getTypeSpec(type));
        if(addE(edge)){
            return Optional.of(edge);
        }
        return Optional.empty();
    }
    @Override
    public boolean addV(Vertex vertex) {
        if (vertex == null) {
            return false;
        }
        // putIfAbsent makes insertion by id atomic, so only the first caller with a given id goes
        // on to index the vertex.
        Vertex vert = vertexes.putIfAbsent(vertex.getId(), vertex);
        if(vert != null){
            // id duplicated
            return false;
        }
        // Two threads may both pass the containsKey test, but putIfAbsent keeps only one list and
        // both then fetch that same list below.
        if(!vIndexes.containsKey(vertex.getType())){
            vIndexes.putIfAbsent(vertex.getType(), new ArrayList<Vertex>());
        }
        // Writers lock the list object itself; snapshot takes the same lock, so readers never copy
        // a list in the middle of an add.
        synchronized (vIndexes.get(vertex.getType())) {
            vIndexes.get(vertex.getType()).add(vertexes.get(vertex.getId())); 
        }
        return true;
    }

    @Override
    public boolean addE(Relation edge) {
        if(edge==null) {
            return false;
        }
        // The cast requires every stored vertex to be a PSVertex, as created by vertex(); any
        // other Vertex type throws ClassCastException here.
        PSVertex from = (PSVertex)vertexes.get(edge.getFromId());
        PSVertex to = (PSVertex)vertexes.get(edge.getToId());
        if(from != null && to != null) {
            //找出边少的那个点来加
            boolean add = false;
            // Each stored edge sits in both its source's out-list and its target's in-list, so
            // scanning either side finds a duplicate (same type and endpoints); the shorter list
            // is scanned. Example: from has 50 out-edges and to has 3 in-edges, 50 <= 3 is false,
            // so only to's 3 in-edges are checked.
            if(from.outSize()<=to.inSize()) {
                // checkOutAdd checks and appends under from's lock; the edge is linked on the
                // other endpoint only after that succeeds.
                add = from.checkOutAdd(edge); 
                if(add){
                    to.addIn(edge);
                }
            }else {
		        add = to.checkInAdd(edge);
                if(add){
                    from.addOut(edge);
                }
            }
            
            if(add){
                // Same race-tolerant creation of the per-type list as in addV.
                if(!edges.containsKey(edge.getType())){
                    edges.putIfAbsent(edge.getType(), new ArrayList<Relation>());
                }
                List<Relation> typeL=edges.get(edge.getType());
                synchronized (typeL) {
                    typeL.add(edge);
                }
            }else{
                LOG.debug("add relation fail(duplicated): {} {}->{}",
                    edge.getType(), edge.getFromId(), edge.getToId());
            }
            // Returns true whenever both endpoints exist, including when the edge was a duplicate
            // and was not stored.
            return true;
        }
        // An unknown endpoint logs an error and returns false; nothing is linked.
        LOG.error("vertex in relation not exist. e={}->{}",edge.getFromId(),edge.getToId());
        return false;
    }
    
    @Override
    public Vertex getVertex(String id) {
        return vertexes.get(id);
    }
    
    @Override
    public int getVSize() {
        return vertexes.size();
    }
    
    @Override
    public void foreachV(Consumer<Vertex> consumer) {
        // Walks the live map values, so vertices added or removed meanwhile may or may not be
        // seen.
        vertexes.values().stream().forEach(consumer);
    }
    
    @Override
    public void foreachE(Consumer<Relation> consumer) {
        // Each type list is copied under its lock and the consumer runs on the copy, outside the
        // lock.
        edges.values().forEach(rl -> snapshot(rl).forEach(consumer));
    }
    
    @Override
    public int getESize() {
        // Each stored edge is in exactly one type list, so this sum counts every edge once.
        return edges.values().stream().mapToInt(rl->rl.size()).sum();
    }
    
    @Override
    public List<Vertex> getVertexsByType(String type) {
        List<Vertex> nodes=vIndexes.get(type);
        if(nodes!=null) {
            // A copy, so changing the result never touches the index; an unknown type yields a new
            // empty list.
            return snapshot(nodes);
        }
        return new ArrayList<Vertex>();
    }

    @Override
    public List<Relation> getEdgeByType(String type) {
        // At most one key equals type, so the result is a copy of that one list, or empty.
        return edges.entrySet().parallelStream().filter(entry -> entry.getKey().equals(type)).
            flatMap(rl -> snapshot(rl.getValue()).stream()).collect(Collectors.toList());
    }
    
     
    @Override
    public List<Relation> queryRelations(RelationQueryCond cond) {
        if(cond==null) {
            // Without a condition every edge is returned.
            return edges.values().parallelStream().flatMap(rl -> snapshot(rl).stream()).collect(Collectors.toList());
        }
        // The one-argument form never matches in both directions.
        return queryRelations(cond,false);
    }
    
    @Override
    public List<Relation> queryRelations(RelationQueryCond cond, boolean both){
        if(cond==null) {
            return edges.values().parallelStream().flatMap(rl -> snapshot(rl).stream()).collect(Collectors.toList());
        }
        VertexQueryCond fromVCond=cond.getFromVertexCond();
        VertexQueryCond toVCond=cond.getToVertexCond();
        //加快计算
        makeSpeedSet(fromVCond);
        makeSpeedSet(toVCond);
        
        // An id list on either end lets candidates come from those vertices' own edge lists
        // instead of every type list.
        boolean fIds=(fromVCond!=null && !CollectionUtils.isEmpty(fromVCond.getIds()));
        boolean tIds=(toVCond!=null && !CollectionUtils.isEmpty(toVCond.getIds()));
        
        // Stays null when neither end has ids; the final step then scans the type lists named by
        // cond.getTypeNames (all when that is null). Either way every candidate must pass
        // matchEdge. Example: from ids {a}, no to ids, goes to filterByFrom.
        List<Relation> tempRl = null;
        if (fIds && tIds) {
            //同时给了from和to的情况
            tempRl = filterByFromTo(fromVCond, toVCond, both);
        } else if (fIds) {

            //只给函fromQsets的点即可
            tempRl = filterByFrom(fromVCond, both);

        } else if (tIds) {
            //只给出to的节点
            tempRl = filterByTo(toVCond, both);
        }

        // 过滤点条件,精确筛选
        return tempRl != null
                ? tempRl.parallelStream().filter(edge -> matchEdge(edge, cond, both)).collect(Collectors.toList())
                : edges.entrySet().parallelStream()
                        .filter(
                                entry -> cond.getTypeNames() == null || cond.getTypeNames().contains(entry.getKey()))
                        .flatMap(rl -> snapshot(rl.getValue()).stream()).filter(edge -> matchEdge(edge, cond, both))
                        .collect(Collectors.toList());
    }

    @Override
    public List<Vertex> queryVertices(VertexQueryCond cond) {
        // Without a condition every vertex is returned, in a new list.
        if (cond == null) {
            return vertexes.values().stream().collect(Collectors.toList());
        }

        // 加快计算
        makeSpeedSet(cond);

        //限制条件的判断和组装
        if (!CollectionUtils.isEmpty(cond.getIds())) {
            // Results follow the order of the id list; unknown ids are dropped and a repeated id
            // repeats its vertex.
            return cond.getIds().stream().map(id -> this.getVertex(id))
                    .filter(vertex -> vertex != null && matchVertex(vertex, cond)).collect(Collectors.toList());
        }
        
        if (!CollectionUtils.isEmpty(cond.getTypeNames())) {
            cond.getTypeNames().stream().map(type -> vIndexes.get(type)).filter(trl -> trl != null && !trl.isEmpty())
                    .flatMap(rl -> snapshot(rl).stream()).filter(node -> matchVertex(node, cond)).collect(Collectors.toList());
        }

        // Full parallel scan; result order is not defined.
        return vertexes.values().parallelStream().filter(node -> matchVertex(node, cond)).collect(Collectors.toList());
    }
    
    @Override
    public List<Vertex> queryVertices(Condition cond){
        if(cond==null) {
            return vertexes.values().stream().collect(Collectors.toList());
        }
        
        // Same full scan, but tested with matchCond.
        return vertexes.values().parallelStream().filter(gnode -> matchCond(gnode, cond)).collect(Collectors.toList());
    }
    
    
    /**
     * Iterator removal is supported on a ConcurrentHashMap view during iteration; the count is the
     * number of vertices removed. A removed vertex leaves the type index and takes its edges along.
     */
    @Override
    public int removeVertexIf(Predicate<Vertex> filter){
        Iterator<Map.Entry<String, Vertex>> entryIt = vertexes.entrySet().iterator();
        int count=0;
        while (entryIt.hasNext()) {
            Vertex vertex = entryIt.next().getValue();
            if (filter.test(vertex)) {
                // Edges go first, while the vertex is still in the id map, because removeEdgeIf
                // looks both endpoints up there to unlink them. Each matching vertex triggers a
                // walk over every edge list.
                removeEdgeIf(edge -> edge.getFromId().equals(vertex.getId()) || edge.getToId().equals(vertex.getId()));
                List<Vertex> typeL = vIndexes.get(vertex.getType());
                synchronized (typeL) {
                    // Removal by identity, so only this exact object leaves its type list.
                    typeL.removeIf(item -> item == vertex);
                }
                // Removing through the iterator deletes the entry without disturbing the walk over
                // the map.
                entryIt.remove();
                count++;
            }
        }
        return count;
    }
    
    
    /**
     * A removed edge also leaves the edge lists of both its vertices.
     */
    @Override
    public int removeEdgeIf(Predicate<Relation> filter){
        // Types are handled one by one; each list is locked while its matching edges are removed,
        // and the counts per type are summed.
        return edges.entrySet().stream().mapToInt(entry->{
            Iterator<Relation> it = entry.getValue().iterator();
            int num=0;
            synchronized (entry.getValue()) {
                while (it.hasNext()) {
                    Relation edge = it.next();
                    if (filter.test(edge)) {
                        // After the edge leaves its type list, both endpoint lists drop it too, so
                        // the edge is gone from all three places.
                        it.remove();
                        ((PSVertex) vertexes.get(edge.getFromId())).removeEdge(edge);
                        ((PSVertex) vertexes.get(edge.getToId())).removeEdge(edge);
                        num++;
                    }
                }
            }
            return num;
        }).sum();
    }

    @Override
    public List<Relation> queryRelations(RelationCondition condition, boolean firstOnly) {
        if(firstOnly){
            // findFirst keeps encounter order, so this is the first match in map and list order,
            // not just any match.
            Optional<Relation> firstOpt=edges.values().parallelStream().flatMap(rl -> snapshot(rl).stream()).
            filter(edge -> matchEdge(edge, condition, false)).findFirst();
            // The result always holds zero or one edge.
            List<Relation> rlt=new ArrayList<Relation>();
            if(firstOpt.isPresent()){
                rlt.add(firstOpt.get());
            }
            return rlt;
        }else{      
            return edges.values().parallelStream().flatMap(rl -> snapshot(rl).stream()).
            filter(edge -> matchEdge(edge, condition, false)).collect(Collectors.toList());
        }
    }

    /**
     * idCond: ID_FROM out-edges of the listed vertices, ID_TO in-edges, ID_FROM_AND_TO out-edges
     * whose target is also listed, ID_FROM_OR_TO out-edges followed by in-edges, anything else an
     * empty list. Unknown ids are skipped; a repeated id repeats its edges.
     */
    @Override
    public List<Relation> queryRelations(Collection<String> vIds, int idCond) {
        // A null or empty id collection gives a new empty list.
        if(vIds==null || vIds.isEmpty()){
            return new ArrayList<Relation>();
        }
        if(idCond==ID_FROM){
            //from and find outE
            return vIds.stream().map(id -> vertexes.get(id)).filter(node -> node != null).flatMap(node -> node.outE())
                    .collect(Collectors.toList());
            
        }else if(idCond==ID_TO){
            //to and find inE
            return vIds.stream().map(id -> vertexes.get(id)).filter(node -> node != null).flatMap(node -> node.inE())
                    .collect(Collectors.toList());
        }else if(idCond==ID_FROM_AND_TO){
            //from and to, both in vIds
            Collection<String> idSet=( vIds instanceof Set) ? vIds: new HashSet<String>(vIds);
            return vIds.stream().map(id -> vertexes.get(id)).filter(node -> node != null).flatMap(node -> node.outE())
                    .filter(relation -> idSet.contains(relation.getToId())).collect(Collectors.toList());
        }else if(idCond==ID_FROM_OR_TO){
            //from  and to
            List<Relation> rl=vIds.stream().map(id -> vertexes.get(id)).filter(node -> node != null).flatMap(node -> node.outE())
                    .collect(Collectors.toList());
            // For ID_FROM_OR_TO, an edge between two listed vertices appears twice: once as an
            // out-edge and once as an in-edge.
            rl.addAll(vIds.stream().map(id -> vertexes.get(id)).filter(node -> node != null).flatMap(node -> node.inE())
                    .collect(Collectors.toList()));
            return rl;
        }else{
            return new ArrayList<Relation>();
        }
    }
    
    /**
     * Keys are vertex ids; Collectors.toMap throws IllegalStateException if vIds names the same
     * existing vertex twice. idCond ID_FROM groups out-edges filtered by their target, any other
     * value in-edges filtered by their source.
     */
    @Override
    public Map<String,List<Relation>> groupBy(Collection<String> vIds, int idCond, VertexQueryCond cond){
        // Called before matchPeer reads cond for each vertex.
        makeSpeedSet(cond);
        return vIds.stream().map(id -> vertexes.get(id)).filter(node -> node != null).collect(Collectors.toMap(
            node -> node.getId(),node -> matchPeer(node,idCond,cond)));
    }
    
    private List<Relation> matchPeer(Vertex node,int idCond,VertexQueryCond cond){
        if(idCond==ID_FROM){
            // Keeps out-edges whose target vertex passes matchVertex.
            return node.outE().filter(edge -> matchVertex(this.getVertex(edge.getToId()), cond)).
                collect(Collectors.toList());
        }else{
            // Keeps in-edges whose source vertex passes matchVertex.
            return node.inE().filter(edge -> matchVertex(this.getVertex(edge.getFromId()), cond)).
                collect(Collectors.toList());    
        }
    }
    
    private List<Relation> filterByFromTo(VertexQueryCond fromVCond, VertexQueryCond toVCond, boolean both) {
        //限定fromQ和toQ的情况, 先找from的出边,是否在toQ中存在
        Collection<String> fidSet=(fromVCond.getIds()  instanceof Set) ? fromVCond.getIds(): new HashSet<String>(fromVCond.getIds());
        
        Collection<String> tidSet=(toVCond.getIds() instanceof Set) ? toVCond.getIds(): new HashSet<String>(toVCond.getIds());
        
        // The walk goes only over from vertices' out-edges that reach a to id, so edges are never
        // scanned from the to side here.
        List<Relation> tempRl=fidSet.stream().map(id -> vertexes.get(id)).filter(node -> node != null)
                .flatMap(node -> node.outE()).filter(relation -> tidSet.contains(relation.getToId())).collect(Collectors.toList());
        // The second pass takes edges running from to ids back to from ids. An edge whose ends are
        // both in both sets is found twice. Example: both sets are {a, b}; a->b matches in the
        // first pass (a from, b to) and again in the second (a to, b from).
        if (both) {
            //重新换一个方向查找
            tempRl.addAll(tidSet.stream().map(id -> vertexes.get(id)).filter(node -> node != null)
                .flatMap(node -> node.outE()).filter(relation -> fidSet.contains(relation.getToId())).collect(Collectors.toList()));
        }
        return tempRl;
    }

    private List<Relation> filterByFrom(VertexQueryCond fromVCond, boolean both) {
        //只给函fromQsets的点即可 , 根据cache把所有node列出来,然后遍历node的出边
        List<Relation> tempRl= fromVCond.getIds().stream().map(id -> vertexes.get(id)).filter(node -> node != null)
                .flatMap(node -> node.outE()).collect(Collectors.toList());
        // Out-edges then in-edges of the same vertices; an edge between two listed vertices
        // therefore appears twice.
        if(both){
            //重新换一个方向查找
            tempRl.addAll(fromVCond.getIds().stream().map(id -> vertexes.get(id)).filter(node -> node != null)
                .flatMap(node -> node.inE()).collect(Collectors.toList()));
        }
        return tempRl;
    }

    private List<Relation> filterByTo(VertexQueryCond toVCond, boolean both) {
        //只给出to的节点
        List<Relation> tempRl= toVCond.getIds().stream().map(id -> vertexes.get(id)).filter(node -> node != null)
                .flatMap(node -> node.inE()).collect(Collectors.toList());
        // In-edges then out-edges, so an edge between two listed vertices appears twice, as in
        // filterByFrom.
        if(both){
            //重新换一个方向查找
            tempRl.addAll(toVCond.getIds().stream().map(id -> vertexes.get(id)).filter(node -> node != null)
                .flatMap(node -> node.outE()).collect(Collectors.toList()));
        }
        return tempRl;
    }
    
    /**
     * A copy taken under the lock that writers hold, so a concurrent add cannot break the walk.
     */
    private static <T> List<T> snapshot(List<T> list) {
        // The same lock that addV, addE and removeEdgeIf hold while writing.
        synchronized (list) {
            return new ArrayList<T>(list);
        }
    }

    @Override
    public void printInfo() {
       
        // Both counts are computed when this logs: a map size and a sum over the edge lists.
        LOG.info("Graph V:{}, E:{}",getVSize(), getESize());

    }
}
