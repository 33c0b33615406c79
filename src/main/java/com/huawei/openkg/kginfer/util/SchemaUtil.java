/*
 * Builds an in-memory Schema from JSON resources on the classpath and extracts inference rules
 * from it. loadSchema takes either a single .json file or a directory of numbered entity and
 * relation files. Each file goes through parseFromReader, which streams the top-level object with
 * fastjson's JSONReader and hands each entityTypes or relationTypes element to constructors that
 * add it to the shared Schema. Entities and relations already in the Schema are skipped, so the
 * first file that defines one wins. I/O errors are logged and not rethrown.
 */
package com.huawei.openkg.kginfer.util;

import com.alibaba.fastjson.JSONReader;
import com.huawei.openkg.kginfer.impl.RuleParser;
import com.huawei.openkg.kginfer.model.InferenceRule;
import com.huawei.openkg.kginfer.model.Schema;
import com.huawei.openkg.kginfer.model.SchemaEntity;
import com.huawei.openkg.kginfer.model.SchemaRelation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SchemaUtil.class);

    public static List<InferenceRule> getInferRules(Schema schema, RuleParser parser) {

        List<InferenceRule> rules = new ArrayList<>();

        if (schema == null) {
            return rules;
        }

        SchemaEntity inferRuleEntity = schema.getSchemaEntity("inferenceRule");

        if (inferRuleEntity == null || CollectionUtils.isEmpty(inferRuleEntity.getAdditions())) {
            return rules;
        }

        // Only the first entry of the inferenceRule additions is used, and it is cast to String,
        // so a non-String entry throws ClassCastException.
        String ruleStr = (String) inferRuleEntity.getAdditions().get(0);
        List<InferenceRule> inferenceRules;
        // Rule text containing the marker FAULT_CAUSE_INFER_FROM is parsed with parseNRule, any
        // other text with parseRule; a null result just leaves the list empty.
        if (ruleStr.contains("FAULT_CAUSE_INFER_FROM")) {
            inferenceRules = parser.parseNRule(ruleStr);
        } else {
            inferenceRules = parser.parseRule(ruleStr);
        }
        if (inferenceRules != null) {
            rules.addAll(inferenceRules);
        }

        // Rules whose name begins with the fixed prefix in this literal are dropped from the
        // returned list.
        return rules.stream().filter(rule -> !rule.ruleName().startsWith("故障现象")).collect(Collectors.toList());
    }

    public static void loadSchema(String resource, Schema schema) {
        // The suffix test is case-sensitive, so a name ending in .JSON takes the directory path.
        if (resource.endsWith(".json")) {
            parseDynamicSchema(resource, schema);
            return;
        }

        // Any other value is loaded as a classpath directory only if that resource exists;
        // otherwise nothing is loaded and no error is raised.
        if (SchemaUtil.class.getClassLoader().getResource(resource) != null) {
            loadSchemaFromDir(resource, schema);
        }
    }

    /**
     * 解析实体关系类别
     *
     * @param schemaFile 属性文件
     */
    public static void parseDynamicSchema(String schemaFile, Schema schema) {
        // Looks the file up on the classpath; a missing resource is logged and the Schema is left
        // unchanged.
        InputStream schemaStream = SchemaUtil.class.getClassLoader().getResourceAsStream(schemaFile);
        if (schemaStream == null) {
            LOG.error("Schema file not found");
            return;
        }
        // Closing the reader through try-with-resources also closes the stream, and
        // FileNotFoundException has to be caught before its superclass IOException.
        try (InputStreamReader inputReader = new InputStreamReader(schemaStream, StandardCharsets.UTF_8)) {
            JSONReader reader = new JSONReader(inputReader);
            parseFromReader(reader, schema);
        } catch (FileNotFoundException e) {
            LOG.error("Schema file not found");
        } catch (IOException e) {
            LOG.error("Schema file read error: {}", e.getMessage());
        }
    }

    /**
     * 解析实体关系类别
     *
     * @param schemaDir 属性目录
     */
    public static void loadSchemaFromDir(String schemaDir, Schema schema) {

        // load entity files
        int entityFileIndex = 1;
        // Entity files are probed as entityTypes_1.json, entityTypes_2.json and so on, stopping at
        // the first missing index, so with files 1, 2 and 4 present only 1 and 2 are loaded.
        while (true) {
            String schemaFile = schemaDir + "/entity/entityTypes_" + entityFileIndex + ".json";
            if (SchemaUtil.class.getClassLoader().getResource(schemaFile) == null) {
                break;
            }
            parseDynamicSchema(schemaFile, schema);
            entityFileIndex++;
        }

        // load relation files
        int relationFileIndex = 1;
        // Relation files are loaded after all entity files, with the same numbering and the same
        // stop rule.
        while (true) {
            String schemaFile = schemaDir + "/relation/relationTypes_" + relationFileIndex + ".json";
            if (SchemaUtil.class.getClassLoader().getResource(schemaFile) == null) {
                break;
            }
            parseDynamicSchema(schemaFile, schema);
            relationFileIndex++;
        }
    }

    /**
     * 解析实体关系类别
     *
     * @param schemaFile 属性文件
     */
    public static void parseDynamicSchema(InputStream schemaFile, Schema schema) {
        // The caller's stream is consumed and closed here, because closing the wrapping reader
        // closes it too.
        try (InputStreamReader inputReader = new InputStreamReader(schemaFile, StandardCharsets.UTF_8)) {
            JSONReader reader = new JSONReader(inputReader);
            parseFromReader(reader, schema);
        } catch (FileNotFoundException e) {
            LOG.error("Schema file not found");
        } catch (IOException e) {
            LOG.error("Schema file read error: {}", e.getMessage());
        }
    }

    /**
     * Expects the reader at the start of a top-level object and consumes it entirely; each branch
     * must read exactly the value for its key so that the next readString lands on a key.
     */
    private static void parseFromReader(JSONReader reader, Schema schema) {
        // 开始解析 JSON 文件
        reader.startObject();
        // 解析 JSON 文件中的属性id、entityTypes、relationTypes、statistics
        while (reader.hasNext()) {
            String key = reader.readString();
            // 处理 id、entityTypes、relationTypes、statistics 等属性
            if (key.equals("id")) {
                // 读取并跳过 id 的值
                reader.readString();
            } else if (key.equals("entityTypes")) {
                // 对于 entityTypes，读取数组内容
                // 进入 entityTypes 对象的内部时，由于 entityTypes 对应的是一个数组，故需要使用 reader.startArray() 方法。
                saveSchemaEntities(schema, reader);
            } else if (key.equals("relationTypes")) {
                // 对于 relationTypes，读取数组内容
                saveSchemaRelations(schema, reader);
            } else if (key.equals("statistics")) {
                // 对于 statistics，读取对象内容
                getSchemaStatistics(reader);
            } else {
                // Any other value is read and dropped, so the reader stays on the next key.
                reader.readObject();
            }
        }
        reader.endObject();
    }

    /**
     * Reads the statistics object as name and integer pairs so the reader moves past it.
     */
    private static void getSchemaStatistics(JSONReader reader) {
        reader.startObject();
        Map<String, Integer> schemaStatistics = new HashMap<>();
        while (reader.hasNext()) {
            schemaStatistics.put(reader.readString(), reader.readInteger());
        }
        reader.endObject();
    }

    private static void saveSchemaRelations(Schema schema, JSONReader reader) {
        reader.startArray();
        while (reader.hasNext()) {
            // 读取 relationTypes 中的内容为对象
            reader.startObject();
            Map<String, String> relationMap = new HashMap<>();
            while (reader.hasNext()) {
                // 读取对象中的内容
                relationMap.put(reader.readString(), String.valueOf(reader.readObject()));
            }
            reader.endObject();
            // 构建边属性/关系
            constructSchemaRelation(relationMap, schema);
        }
        reader.endArray();
    }

    private static void saveSchemaEntities(Schema schema, JSONReader reader) {
        reader.startArray();
        // Each array element is one entity object; its plain fields go to entityMap and its
        // attributes array to attrMaps.
        while (reader.hasNext()) {
            reader.startObject();
            Map<String, String> entityMap = new HashMap<>();
            List<Map<String, String>> attrMaps = new ArrayList<>();
            while (reader.hasNext()) {
                // 获取实体 attributes 属性名或其它属性名
                readAttr(reader, entityMap, attrMaps);
            }
            // 构建 Schema.SchemaEntity
            constructSchemaEntity(entityMap, attrMaps, schema);
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Each call consumes one key and its whole value: a key other than attributes is stored as
     * text, while attributes is read as an array of objects, each becoming one map in attrMaps.
     */
    private static void readAttr(JSONReader reader, Map<String, String> entityMap, List<Map<String, String>> attrMaps) {
        // 读取实体中的内容
        String itemKey = reader.readString();
        // 对于其它属性名，直接存储到 Map 中
        if (!itemKey.equals("attributes")) {
            entityMap.put(itemKey, String.valueOf(reader.readObject()));
        } else {
            // 获取实体 attributes 属性名，进入数组内部
            reader.startArray();
            while (reader.hasNext()) {
                //每个属性是一个对象，其中包含多个字段，故需要进入对象内部
                Map<String, String> attrMap = new HashMap<>();
                //进入对象内部，读取里面的内容
                reader.startObject();
                while (reader.hasNext()) {
                    //读取对象中的内容，存储到Map中
                    attrMap.put(reader.readString(), String.valueOf(reader.readObject()));
                }
                //将一个实体某一个属性名的属性列存入attrMaps
                attrMaps.add(attrMap);
                reader.endObject();
            }
            reader.endArray();
        }
    }

    /**
     * 构建Schema
     *
     * @param entityMap 实体类别内容
     * @param attrMaps  实体属性内容
     * @param schema    构建schema
     */
    private static void constructSchemaEntity(Map<String, String> entityMap, List<Map<String, String>> attrMaps,
                                              Schema schema) {

        // An entity whose type is already in the Schema is skipped, so earlier files and earlier
        // array elements take precedence.
        if (schema.getSchemaEntity(entityMap.get("type")) != null) {
            return;
        }

        SchemaEntity se = new SchemaEntity();
        se.setTypeName(entityMap.get("type"));
        // A missing level gives null or the text "null", and parseInt then throws
        // NumberFormatException, which is not an IOException and so reaches the caller of
        // loadSchema.
        se.setLevel(Integer.parseInt(entityMap.get("level")));
        se.setParentType(entityMap.get("parentName"));

        Set<String> attrKeys = getSchemaProperties(attrMaps);
        // Four fixed attribute names are always added, the set removes duplicates, and the list is
        // sorted, e.g. attributes name and ip give [externalNeId, ip, name, neType, vnfDn].
        attrKeys.add("externalNeId");
        attrKeys.add("neType");
        attrKeys.add("vnfDn");
        attrKeys.add("name");
        se.setAttrNames(attrKeys.stream().sorted().collect(Collectors.toList()));
        schema.addSchemaEntity(se);
    }

    private static void constructSchemaRelation(Map<String, String> relationMap, Schema schema) {
        // Relations are deduplicated on the triple of type, fromName and toName, so the same type
        // between different entity pairs is kept separately.
        if (schema.getSchemaRelation(relationMap.get("type"), relationMap.get("fromName"), relationMap.get("toName")) != null) {
            return;
        }

        SchemaRelation sr = new SchemaRelation();
        sr.setTypeName(relationMap.get("type"));
        sr.setFromType(relationMap.get("fromName"));
        sr.setToType(relationMap.get("toName"));
        sr.setCondition(relationMap.get("condition"));
        schema.addSchemaRelation(sr);
    }

    private static Set<String> getSchemaProperties(List<Map<String, String>> attrMaps) {
        Set<String> entityProperties = new HashSet<>();
        for (Map<String, String> attrMap : attrMaps) {
            // An attribute object without a name key contributes the text "null" as a name.
            String nameValue = String.valueOf(attrMap.get("name"));
            entityProperties.add(nameValue);
        }
        return entityProperties;
    }
}
