/*
 * Holds the records read from one file as two lists of generic maps, one map per entity or
 * relation, keyed by field name such as typeName and serialNo; the setters keep the given lists
 * themselves.
 */
package com.huawei.openkg.kginfer.model;

import java.util.List;
import java.util.Map;

/**
 * Entities and relations read from one extracted data file.
 */
public class PackageData {

    private List<Map<String, Object>> entities;

    private List<Map<String, Object>> relations;

    public List<Map<String, Object>> getEntities() {
        return entities;
    }

    public void setEntities(List<Map<String, Object>> entities) {
        this.entities = entities;
    }

    public List<Map<String, Object>> getRelations() {
        return relations;
    }

    public void setRelations(List<Map<String, Object>> relations) {
        this.relations = relations;
    }
}
