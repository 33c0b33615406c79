/*
 * Stores an element's id, type and properties, with each property value kept in an array slot
 * chosen by a name-to-index map given at construction. A private sentinel marks unset slots, so a
 * property stored as null still counts as present. Names missing from the map are ignored on write
 * and read as absent. One-segment paths read the id, the type or a property directly; longer paths
 * go through Utils.varEval and are memoized per element.
 */
package com.huawei.openkg.graph.normal;

import com.huawei.openkg.graph.IElement;
import com.huawei.openkg.graph.lexpr.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * design of property major
 */
public class PSElement implements IElement{
    
    /**
     * Compared by identity only, so no stored value can be mistaken for it.
     */
    private static final Object NOT_SET=new Object();
    
    private final String id;
    
    private final String type;
    
    /**
     * Each index must lie in 0..size-1, because the array length is the map size.
     */
    private final Map<String,Integer> propIdxs;//property规格, property名称->位置
    
    protected final Object[] properties; //属性, 按照propIdxs中的位置存放

    /**
     * Flat list of alternating entries: a path at each even index and its result at the next odd
     * index.
     */
    private List<Object> computCache;
    
    public PSElement(String id, String type,  Map<String, Integer> propIdxs){
        this.id = Objects.requireNonNull(id);
        this.type = Objects.requireNonNull(type);
        this.propIdxs=propIdxs;
        // With a null or empty map there is no array; every accessor checks propIdxs first, so the
        // array is never touched then.
        properties = (propIdxs == null || propIdxs.isEmpty()) ? null : new Object[propIdxs.size()];
        if(properties!=null){
            Arrays.fill(properties, NOT_SET); 
        }
    }
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }
    
    @Override
    public Map<String, Integer>  typePropertySpec(){
        return propIdxs;
    }

    @Override
    public void addProperty(String name, Object value) {
        // A name missing from the spec is silently ignored.
        if((propIdxs != null) && propIdxs.containsKey(name)){
            properties[propIdxs.get(name)]=value;
        }
        //if evaluated, clean.  todo
    }

    @Override
    public void removeProperty(String name) {
        if((propIdxs != null) && propIdxs.containsKey(name)){
            properties[propIdxs.get(name)]=NOT_SET;
        }
        //if evaluated, clean.  todo
    }

    @Override
    public boolean hasProperty(String propertyName) {
        if((propIdxs != null) && propIdxs.containsKey(propertyName)){
            // A slot holding null counts as set: this returns true while getProperty returns null.
            return (properties[propIdxs.get(propertyName)]!=NOT_SET);
        }
        return false;
    }

    @Override
    public Object getProperty(String propertyName) {
        if((propIdxs != null) && propIdxs.containsKey(propertyName)){
          //get from positional array
             return (properties[propIdxs.get(propertyName)]==NOT_SET)? null: properties[propIdxs.get(propertyName)];
        }
        return null;
    }

    @Override
    public void properties(BiConsumer<String, Object> propertyComsumer) {
        if(propIdxs != null){
            for(Map.Entry<String,Integer> entry : propIdxs.entrySet() ){
                // Unset slots are skipped, but stored nulls are passed to the consumer.
                if(properties[entry.getValue()]!=NOT_SET){
                    propertyComsumer.accept(entry.getKey(), properties[entry.getValue()]);
                }
            }
        }   
    }
    
    @Override
    public Object eval(String[] path){
        //循环访问的时候path-> val , cache
        if(path.length==1){
            // Matched case-insensitively, so a property named id or typeName cannot be read with a
            // one-segment path.
            if("id".equalsIgnoreCase(path[0])){
                return id;
            }else if("typeName".equalsIgnoreCase(path[0])){
                return type;
            }
            return getProperty(path[0]);
        }else{
            // Locking on this guards the lazy creation and the scan-then-append below, so a path
            // is cached once per element.
            synchronized (this) {               
                computCache=(computCache!=null)?computCache:new ArrayList<Object>();
                for(int i=0;i<computCache.size();i+=2){
                    // Paths compare by content, so a new array with the same segments hits the
                    // cache.
                    if(Arrays.equals(path, (String[])computCache.get(i))){
                        return computCache.get(i+1);
                    }
                }
                Object rlt=Utils.varEval(this,path);
                // The caller's array itself is kept as the key.
                computCache.add(path);
                computCache.add(rlt);
                return rlt;
            }    
        }
    }

}
