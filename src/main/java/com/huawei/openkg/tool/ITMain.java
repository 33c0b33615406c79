/*
 * Runs one root-cause analysis from the command line. main passes a schema package directory and a
 * data package path to inference. inference builds a Schema from files under the directory,
 * extracts package data from the path, parses inference rules out of the schema and runs a
 * Rete-based inference over them. The result is reduced to a trigger graph whose root causes,
 * graph and fault tree go into an ITResponse, which main prints as JSON. Empty data or an empty
 * rule list ends the run early with analyze_success false.
 */
package com.huawei.openkg.tool;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.lexpr.Normalizer;
import com.huawei.openkg.kginfer.api.KgInferService;
import com.huawei.openkg.kginfer.impl.Functions;
import com.huawei.openkg.kginfer.impl.InferTask;
import com.huawei.openkg.kginfer.impl.ReteMinusImpl;
import com.huawei.openkg.kginfer.impl.RuleParser;
import com.huawei.openkg.kginfer.model.InferenceRule;
import com.huawei.openkg.kginfer.model.PackageData;
import com.huawei.openkg.kginfer.model.Schema;
import com.huawei.openkg.kginfer.util.FileUtils;
import com.huawei.openkg.kginfer.util.JsonUtils;
import com.huawei.openkg.kginfer.util.SchemaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITMain {
    private static final Logger LOG = LoggerFactory.getLogger(ITMain.class);
    /**
     * Copied into the response as engine_ver, including runs that end with analyze_success false.
     */
    public static final String VERSION = "v1.0.0";

    public static void main(String[] args) {
        ITResponse resp = new ITResponse();
        resp.setEngineVer(VERSION);

        try {
            // args[0] is the schema package directory and args[1] the data package; with fewer
            // than two arguments the index error is caught below like any other failure.
            inference(resp, args[0], args[1]);
            // Printed even when inference returned early, in which case analyze_success is false
            // and the result fields stay null.
            System.out.println(JsonUtils.toJSON(resp));
        } catch (Throwable e) {
            resp.setAnalyzeSuccess(false);
            LOG.error("IT pkg inference fail", e);
            // On a thrown error only the exception text is printed, not the response JSON.
            System.out.println(e);
        }
    }

    private static void inference(ITResponse resp, String schemaPkg, String dataPkg) {
        long start = System.currentTimeMillis();
        Schema schema = buildSchema(schemaPkg);
        LOG.debug("load schema takes {} ms", System.currentTimeMillis() - start);

        // 加载数据文件
        start = System.currentTimeMillis();
        // The timer was reset just before this call, so the final log line measures data loading
        // through inference and leaves out schema building.
        Map<String, List<PackageData>> extData = corpusDataParsing(schema, dataPkg);

        if (extData.size() == 0) {
            LOG.error("no data!!!");
            resp.setAnalyzeSuccess(false);
            return;
        }
        // The same normalizer instance is handed to the rule parser here and to the task below.
        Normalizer normalizer = new Normalizer().append("AlarmID", "alarmId");
        RuleParser parser = new RuleParser(normalizer);
        List<InferenceRule> allRules = SchemaUtil.getInferRules(schema, parser);

        if (allRules.size() == 0) {
            LOG.error("no inference rule!!!");
            resp.setAnalyzeSuccess(false);
            return;
        }

        // Rete(.)推理并输出结果
        InferTask task = new InferTask(1, schema, extData, null, null, allRules);
        task.setNormalizer(normalizer);
        // load, compute and inference are called in this order on one service; the graph from load
        // is printed only after compute has run, and inference returns a separate result graph.
        KgInferService inferImpl = new ReteMinusImpl(task);
        IGraph graph = inferImpl.load();
        inferImpl.compute();
        graph.printInfo();
        IGraph rltGraph = inferImpl.inference();

        rltGraph.printInfo();
        // All three response outputs are derived from this trigger graph, not from rltGraph
        // directly.
        IGraph tgraph = Functions.typeTriggerGraph(rltGraph);
        List<String> rootCause = Functions.rootCauses(tgraph);

        // Root causes are comma-joined, so [A, B] becomes "A,B" and an empty list becomes an empty
        // string.
        resp.setRootCause(String.join(",", rootCause));
        // rlt_graph and fault_chain hold JSON text, so they are serialized again as string fields
        // of the outer response.
        resp.setRltGraph(JsonUtils.toJSON(Functions.triggerGraph(tgraph)));
        resp.setFaultChain(JsonUtils.toJSON(Functions.toTree(tgraph)));
        resp.setAnalyzeSuccess(true);

        LOG.info("inference finished , tasks {} ms", System.currentTimeMillis() - start);
    }

    private static Schema buildSchemaFromProject() {
        Schema schema = new Schema();
        schema.setSchemaName("it-v1");

        String inferRule = FileUtils.readInJarFile("Schema/inference-rule/inferenceRule.json");
        schema.entity("inferenceRule").setAdditions(Arrays.asList(inferRule));

        URL sjson = ITMain.class.getClassLoader().getResource("Schema/schema/schemaFile_DYNAMIC.json");
        if (sjson != null){
            SchemaUtil.parseDynamicSchema("Schema/schema/schemaFile_DYNAMIC.json", schema);
            return schema;
        }

        URL udir = ITMain.class.getClassLoader().getResource("Schema/schema/dynamic");
        if (udir != null){
            SchemaUtil.loadSchemaFromDir("Schema/schema/dynamic", schema);
        }


        return schema;
    }


    /**
     * Reads schemaPkg/inference-rule/inferenceRule.json, for example
     * /pkg/inference-rule/inferenceRule.json for "/pkg", as the additions of the inferenceRule
     * entity. Types come from schema/schemaFile_DYNAMIC.json when that file exists, and only
     * otherwise from the numbered files under schema/dynamic.
     */
    private static Schema buildSchema(String schemaPkg) {
        Schema schema = new Schema();
        schema.setSchemaName("it-v1");

        String inferRule = FileUtils.readJsonFile(schemaPkg + File.separator + "inference-rule" + File.separator + "inferenceRule" + ".json");
        schema.entity("inferenceRule").setAdditions(Arrays.asList(inferRule));

        File sJsonFile = new File(schemaPkg + File.separator + "schema" + File.separator + "schemaFile_DYNAMIC.json");
        // When this single file exists it is the only type source, even if a dynamic directory is
        // also present; a failure to open it is logged and the schema is still returned.
        if (sJsonFile.exists()){
            try {
                SchemaUtil.parseDynamicSchema(new FileInputStream(sJsonFile), schema);
            } catch (FileNotFoundException e) {
                LOG.error("build schema failed.", e);
            }
            return schema;
        }

        File uDir = new File(schemaPkg + File.separator + "schema" + File.separator + "dynamic");
        if (uDir.exists() && uDir.isDirectory()){
            // Entity files are read as entityTypes_1.json, entityTypes_2.json and so on, stopping
            // at the first missing index: with _1 and _3 present, only _1 is parsed.
            int i = 1;
            while (true){
                String eJson = schemaPkg + File.separator + "schema" + File.separator
                        + "dynamic" + File.separator + "entity" + File.separator
                        + "entityTypes_" + i + ".json";

                File eJsonFile = new File(eJson);
                if (eJsonFile.exists()){
                    try {
                        SchemaUtil.parseDynamicSchema(new FileInputStream(eJsonFile), schema);
                    } catch (FileNotFoundException e) {
                        // An open failure is logged and the loop goes on to the next index instead
                        // of stopping.
                        LOG.error("build schema failed.", e);
                    }
                } else {
                    break;
                }
                i += 1;
            }

            // Relation files follow the same numbering from 1 and are read after all entity files.
            i = 1;
            while (true){
                String eJson = schemaPkg + File.separator + "schema" + File.separator
                        + "dynamic" + File.separator + "relation" + File.separator
                        + "relationTypes_" + i + ".json";

                File eJsonFile = new File(eJson);
                if (eJsonFile.exists()){
                    try {
                        SchemaUtil.parseDynamicSchema(new FileInputStream(eJsonFile), schema);
                    } catch (FileNotFoundException e) {
                        LOG.error("build schema failed.", e);
                    }
                } else {
                    break;
                }
                i += 1;
            }
        }

        return schema;
    }

    /**
     * Wraps the single data package path in a one-element list for FileUtils.extract; inference
     * treats an empty returned map as no data.
     */
    private static Map<String, List<PackageData>> corpusDataParsing(Schema schema, String pkg){
        List<String> pkgs = new ArrayList<>();
        pkgs.add(pkg);
        return FileUtils.extract(pkgs);
    }
}
