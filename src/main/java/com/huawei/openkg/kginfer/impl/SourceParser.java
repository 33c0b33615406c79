/*
 * Imports one source's extracted packages into the graph through DataParser. Entities that the
 * schema knows are adapted (alarm defaults and time format) and converted to vertices. Each
 * converted vertex without neType then gets an externalNeId property from each external NE. Next,
 * relations whose two endpoints were both converted in the same package are saved, and relations
 * other than ne-contain must also be defined by the schema. setParser must be called before
 * parseAndSaveSourceData, and externalNes may be preset before that call or is otherwise derived
 * from the packages.
 */
package com.huawei.openkg.kginfer.impl;

import com.huawei.openkg.graph.Vertex;
import com.huawei.openkg.kginfer.model.PackageData;
import com.huawei.openkg.kginfer.model.Schema;
import com.huawei.openkg.kginfer.model.SchemaEntity;
import com.huawei.openkg.kginfer.model.SchemaRelation;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source parser
 *
 */
public class SourceParser {
    private static final Logger LOG = LoggerFactory.getLogger(SourceParser.class);

    /**
     * Every vertex and relation conversion goes through this parser, and nothing in this class
     * assigns it except setParser.
     */
    private DataParser parser;

    private Schema schema;

    /**
     * Used only in the log message for a null package list.
     */
    private String path;

    /**
     * These are the NE entities whose serialNo is attached to converted vertices. When it is null,
     * it is filled from the packages' own entities that have neType. An empty list disables
     * tagging.
     */
    private List<Map<String, Object>> externalNes;

    private List<PackageData> extractedKnowledgeList;

    public SourceParser(Schema schema, String extPath, List<PackageData> extKgList) {
        this.schema = schema;
        this.path = extPath;
        this.extractedKnowledgeList = extKgList;
    }

    public List<Map<String, Object>> getExternalNes() {
        return externalNes;
    }

    public void setExternalNes(List<Map<String, Object>> externalNes) {
        this.externalNes = externalNes;
    }

    /**
     * entity parser and import.
     */
    public void parseAndSaveSourceData() {
        // A null package list leaves externalNes untouched, so a later getExternalNes can still
        // return null.
        if (extractedKnowledgeList == null) {
            LOG.warn("Extract kg is null.path={}", path);
            return;
        }
        // 如果没有设置外部ne，从当前数据中查找。
        if (externalNes == null) {
            externalNes = getExternalNe(extractedKnowledgeList);
        }

        // This sorts the caller's list in place by descending entity count. For example, packages
        // with 3, 10 and 1 entities are processed in the order 10, 3, 1.
        extractedKnowledgeList.sort(
                (first, second) -> Integer.compare(second.getEntities().size(), first.getEntities().size()));
        extractedKnowledgeList.forEach(extractedKnowledge -> readMachineDataByJson(extractedKnowledge));
    }

    private void readMachineDataByJson(PackageData extractedKnowledge) {
        List<Vertex> allSavedEntities = convertVertices(extractedKnowledge.getEntities());

        // entityIds holds only vertices that passed the schema and the parser, so relations are
        // filtered against what was actually converted.
        Set<String> entityIds = new HashSet<>(allSavedEntities.size());
        for (Vertex vertex : allSavedEntities) {
            // Ids are kept as strings and looked up with the raw relation values, so an endpoint
            // value that is not an equal String does not match.
            entityIds.add(String.valueOf(vertex.getId()));
        }

        buildNeContainRelations(allSavedEntities);

        readAndSaveRelationObject(extractedKnowledge.getRelations(), entityIds);
    }

    private void readAndSaveRelationObject(List<Map<String, Object>> relations, Set<String> entityIds) {
        List<Map<String, Object>> currentRelations = new LinkedList<>();
        // If no entity in the package converted, all of its relations are saved unfiltered rather
        // than none.
        if (entityIds == null || entityIds.isEmpty()) {
            // 当前文件中读到的所有实体数据都没有导入成功，那就全部导入
            saveRelations(relations);
            return;
        }
        for (Map<String, Object> relation : relations) {
            if (entityIds.contains(relation.get("fromSerialNo"))
                    && entityIds.contains(relation.get("toSerialNo"))) {
                currentRelations.add(relation);
            }
        }
        saveRelations(currentRelations);
    }

    /**
     * try to get external ne.
     */
    private List<Map<String, Object>> getExternalNe(List<PackageData> extractedKnowledgeList) {
        List<Map<String, Object>> result = new LinkedList<>();
        for (PackageData extractedKnowledge : extractedKnowledgeList) {
            for (Map<String, Object> entity : extractedKnowledge.getEntities()) {
                if (entity.containsKey("neType")) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Forms every NE–vertex pair, so addProperty runs once per external NE on each vertex lacking
     * neType. NE vertices themselves are never tagged.
     */
    private void buildNeContainRelations(List<Vertex> internalEntities) {
        externalNes.forEach(neEntity ->
                internalEntities.forEach(internalEntity -> {
                    if (neEntity.containsKey("neType")
                            && !internalEntity.hasProperty("neType")) {
                        buildNeContain(neEntity, internalEntity);
                    }
                }));
    }

    /**
     * 实体和网元关联
     */
    private void buildNeContain(Map<String, Object> neEntity, Vertex internalEntity) {
        internalEntity.addProperty("externalNeId", neEntity.get("serialNo"));
    }

    private void saveRelations(List<Map<String, Object>> relations) {
        relations.forEach(this::saveRelation);
    }

    /**
     * A relation without typeName is skipped. ne-contain bypasses the schema lookup, and every
     * other type needs a schema relation matching typeName, fromType and toType.
     */
    private void saveRelation(Map<String, Object> relation) {
        if (null == relation || null == relation.get("typeName")) {
            return;
        }
        if (!"ne-contain".equals(relation.get("typeName"))) {
            SchemaRelation schemaRelation = schema.getSchemaRelation(
                    (String) relation.get("typeName"),
                    (String) relation.get("fromType"),
                    (String) relation.get("toType"));
            if (null == schemaRelation) {
                return;
            }
        }
        parser.parseRelations(Collections.singletonList(relation), schema);
    }

    /**
     * An entity whose typeName the schema does not know is skipped before adaptation. Only the
     * first vertex the parser returns is kept, and an empty result drops the entity.
     */
    private List<Vertex> convertVertices(List<Map<String, Object>> entities) {
        List<Vertex> vertexList = new LinkedList<>();
        entities.forEach(entity -> {
            SchemaEntity schemaEntity = schema.getSchemaEntity((String) entity.get("typeName"));
            if (null == schemaEntity) {
                return;
            }

            eventAdapter(entity);

            List<Vertex> singleList = parser.parseVertices(Collections.singletonList(entity), schema);
            if (!CollectionUtils.isEmpty(singleList)) {
                vertexList.add(singleList.get(0));
            }
        });
        return vertexList;
    }

    /**
     * 告警实体扩展字段适配
     */
    private void eventAdapter(Map<String, Object> entity) {
        if (entity.containsKey("alarmId")) {
            String alarmRaisedTime = String.valueOf(entity.get("alarmRaisedTime"));
            String pattern = "^[0-9]+$";
            if (!entity.containsKey("alarmLevel")) {
                entity.put("alarmLevel", 9);
            }

            if (!entity.containsKey("alarmName")) {
                entity.put("alarmName", entity.get("name"));
            }

            if (Pattern.matches(pattern, alarmRaisedTime)) {
                // Formatting uses the JVM default time zone. For example, "0" becomes 1970-01-01
                // 00:00:00 under UTC. A missing time reads as "null", fails the digit pattern and
                // is left alone.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(alarmRaisedTime));
                entity.put("alarmRaisedTime", time);
            }
        }
    }

    public void setParser(DataParser parser) {
        this.parser = parser;
    }
}
