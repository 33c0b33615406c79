package com.huawei.openkg.kginfer.model;

import java.util.List;

/**
 * One entity type of the schema. additions carries extra content, such as the rule text of the
 * "inferenceRule" entity.
 */
public class SchemaEntity {

    private String typeName;

    private int level;

    private String parentType;

    private List<String> attrNames;

    private List<Object> additions;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public List<String> getAttrNames() {
        return attrNames;
    }

    public void setAttrNames(List<String> attrNames) {
        this.attrNames = attrNames;
    }

    public List<Object> getAdditions() {
        return additions;
    }

    public void setAdditions(List<Object> additions) {
        this.additions = additions;
    }
}
