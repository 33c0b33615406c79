package com.huawei.openkg.graph.normal;

import com.huawei.openkg.graph.Relation;
import com.huawei.openkg.graph.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 *点,包含出边和入边. 入边与对端点的出边是同一个边对象
 *
 */
public class PSVertex extends PSElement implements Vertex {
    
    //出边
    private final List<Relation> outEdges=new ArrayList<Relation>();
    //入边
    private final List<Relation> inEdges=new ArrayList<Relation>();
    
    public PSVertex(String id, String type,  Map<String, Integer> pidxs){
        super(id,type,pidxs);
    }
    
    
    /**
     * 出边
     * @param edge
     */
    void addOut(Relation edge){
        // No duplicate check; addE calls this only for the endpoint not scanned, after the scan on
        // the other one accepted the edge.
        synchronized (outEdges) {
            outEdges.add(edge);
        }
    }

    
    /**
     * 入边
     * @param edge
     */
    void addIn(Relation edge){
        synchronized (inEdges) {
            inEdges.add(edge);
        }
    }
 
    /**
     * 出边, 不重复加入边, 重复定义 from, type, to 不能有
     * @param edge
     */
    boolean checkOutAdd(Relation edge){
        
        if(edge==null) {
            return false;
        }
        
        // Scan and add under one lock, so two threads adding the same type and target cannot both
        // succeed. A duplicate here is same type and same target; the source is this vertex.
        synchronized (outEdges) {
            int len=outEdges.size();
            for(int i=0;i<len;i++)
            {
                Relation otemp=outEdges.get(i);
                if(otemp.getType().equals(edge.getType()) && otemp.getToId().equals(edge.getToId())){
                    //duplicated
                    return false;
                }
            }
            outEdges.add(edge);
            return true;
        }
    }
     
    /**
    * 入边, 不重复加入边, 重复定义 from, type, to 不能有
    * @param edge
    */
    boolean checkInAdd(Relation edge){
       
        if(edge==null) {
            return false;
        }

        // Here a duplicate is same type and same source; the target is this vertex.
        synchronized (inEdges) {
           int len=inEdges.size();
           for(int i=0;i<len;i++)
           {
               Relation itemp=inEdges.get(i);
            
               if(itemp.getType().equals(edge.getType()) && itemp.getFromId().equals(edge.getFromId())){
                   //duplicated
                   return false;
               }
            }
            inEdges.add(edge);
          return true;
        }
    }
    
    /**
     * Drops this very edge object from both lists, under the locks that the adds take.
     */
    void removeEdge(Relation edge){
        synchronized (outEdges) {
            outEdges.removeIf(item -> item == edge);
        }
        synchronized (inEdges) {
            inEdges.removeIf(item -> item == edge);
        }
    }

    /**
     * A self-loop is in both lists of its vertex and so counts twice.
     */
    @Override
    public int edgeSize(){
        return outSize()+inSize();
    }
    
    @Override
    public int outSize(){
        return outEdges.size();
    }
    
    @Override
    public int inSize(){
        return inEdges.size();
    }
    
    /**
     * Streams a copy taken under the list's lock, so a concurrent add cannot break the walk.
     */
    @Override
    public Stream<Relation> outE() {
        synchronized (outEdges) {
            return new ArrayList<Relation>(outEdges).stream();
        }
    }

    @Override
    public Stream<Relation> inE() {
        synchronized (inEdges) {
            return new ArrayList<Relation>(inEdges).stream();
        }
    }
    
    @Override
    public Stream<Relation> allE() {
        return Stream.concat(outE(), inE());
    }

 
}
