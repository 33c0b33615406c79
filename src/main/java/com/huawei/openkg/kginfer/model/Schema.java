/*
 * Holds the entity and relation types of a graph schema, keyed by type name, and builds for each
 * entity type a map from attribute name to its position in the attribute list. addSchemaEntity
 * builds that position map at the moment it is called, so the entity's attribute names must
 * already be set. Entities created through entity() get no position map. Several relations may
 * share a type name; they are kept in one list and told apart by their from and to types.
 */
package com.huawei.openkg.kginfer.model;

import com.huawei.openkg.graph.GSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Schema implements GSchema {

    private String schemaName;

    private Map<String, SchemaEntity> entities;

    private Map<String, List<SchemaRelation>> relations;

    /**
     * Per entity type, maps each attribute name to its index in the entity's attribute list, e.g.
     * attributes [name, age] give {name=0, age=1}.
     */
    private Map<String, Map<String, Integer>> typeSpecs;

    public Schema() {
        entities = new HashMap<>();
        relations = new HashMap<>();
        typeSpecs = new HashMap<>();
    }

    public SchemaRelation getSchemaRelation(String type, String fromType, String toType) {
        if (!relations.containsKey(type)) {
            return null;
        }
        // Returns the first relation of this type, in insertion order, whose from and to types
        // both match exactly, or null.
        Optional<SchemaRelation> srOpt = relations.get(type).stream()
                .filter(sr -> sr.getFromType().equals(fromType) && sr.getToType().equals(toType))
                .findFirst();
        return srOpt.isPresent() ? srOpt.get() : null;
    }

    public SchemaEntity getSchemaEntity(String type) {
        return entities.get(type);
    }

    public List<SchemaRelation> getAllSchemaRelations() {
        List<SchemaRelation> labels = new ArrayList<>();
        relations.values().forEach(labels::addAll);
        return labels;
    }

    public void addSchemaEntity(SchemaEntity se) {
        entities.put(se.getTypeName(), se);
        // If an attribute name repeats, put overwrites it, so the later index wins.
        Map<String, Integer> spec = new HashMap<>(se.getAttrNames().size());
        for (int i = 0; i < se.getAttrNames().size(); i++) {
            spec.put(se.getAttrNames().get(i), i);
        }
        typeSpecs.put(se.getTypeName(), spec);
    }

    public void addSchemaRelation(SchemaRelation sr) {
        if (!relations.containsKey(sr.getTypeName())) {
            relations.putIfAbsent(sr.getTypeName(), new ArrayList<>());
        }
        relations.get(sr.getTypeName()).add(sr);
    }

    @Override
    public Map<String, Integer> getTypeSpec(String type) {
        // Unknown types get a fresh empty map, so callers never see null, but writes into that map
        // are not stored.
        if (!typeSpecs.containsKey(type)) {
            return new HashMap<>();
        }
        return typeSpecs.get(type);
    }

    /**
     * Get-or-create: an unknown type gets an empty SchemaEntity registered under it, but no type
     * spec is built for it.
     */
    public SchemaEntity entity(String type) {
        SchemaEntity entity = entities.get(type);
        if (entity == null) {
            entity = new SchemaEntity();
            entities.put(type, entity);
        }
        return entity;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

}
