/*
 * Drives the two phases of a task on a shared graph. kgImport loads extracted packages grouped by
 * path through SourceParser: first the topo entry, collecting its NE entities, then each NE= entry
 * paired with its matching NE. Without a topo entry, it loads every entry with no NE tagging.
 * kgComputation then runs a RelationComputing for each schema relation except ne-contain, in
 * parallel, and logs a per-relation summary with timing.
 */
package com.huawei.openkg.kginfer.impl;

import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.lexpr.Normalizer;
import com.huawei.openkg.kginfer.model.PackageData;
import com.huawei.openkg.kginfer.model.Schema;
import com.huawei.openkg.kginfer.model.SchemaRelation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task Create.
 *
 */
public class TaskCreater {
    private static final Logger LOG = LoggerFactory.getLogger(TaskCreater.class);

    protected final Schema schema;

    protected final IGraph graph;

    protected final DataParser dataParser;

    protected final Normalizer normalizer;

    public TaskCreater(Schema schema, IGraph graph, DataParser parser, Normalizer normalizer) {
        this.schema = Objects.requireNonNull(schema, "schema must not null!");
        this.graph = Objects.requireNonNull(graph);
        this.dataParser = Objects.requireNonNull(parser, "Data parser must not null!");
        this.normalizer = Objects.requireNonNull(normalizer);
    }

    public IGraph getGraph() {
        return this.graph;
    }

    // Map<path, List<PackageData>>
    public void kgImport(Map<String, List<PackageData>> extractResults, Integer taskId) {
        LOG.info("begin to import entity and relation to graph. task:{}", taskId);
        // Only one topo entry is used, and which one comes first depends on the map's iteration
        // order.
        Optional<Map.Entry<String, List<PackageData>>> topoOptional =
                extractResults.entrySet().stream().filter(entry -> isTopoFile(entry.getKey())).findFirst();

        List<Map<String, Object>> externalNes = new ArrayList<>();
        if (topoOptional.isPresent()) {
            SourceParser parser = createParser(graph, schema, topoOptional.get().getKey(), topoOptional.get().getValue());
            parser.parseAndSaveSourceData();
            externalNes.addAll(parser.getExternalNes());
            // In this branch only NE= entries are imported besides the topo entry, so any other
            // path is skipped.
            extractResults.entrySet().stream().filter(entry -> isNeDirectory(entry.getKey()))
                    .forEach(entry -> {
                        SourceParser neparser = createParser(graph, schema, entry.getKey(), entry.getValue());
                        // Matching is on the full path's suffix. For example, "/data/NE=1_ABC"
                        // matches the NE named ABC.
                        Optional<Map<String, Object>> currNeOpt = externalNes.stream()
                                .filter(extNe -> entry.getKey().endsWith("_" + extNe.get("name").toString())).findFirst();
                        // With no match, externalNes stays null, so that parser derives NEs from
                        // its own packages.
                        if (currNeOpt.isPresent()) {
                            neparser.setExternalNes(Arrays.asList(currNeOpt.get()));
                        }
                        neparser.parseAndSaveSourceData();
                    });
        } else {
            extractResults.entrySet().stream().forEach(entry -> {
                SourceParser neparser = createParser(graph, schema, entry.getKey(), entry.getValue());
                // An empty list rather than null stops SourceParser from deriving NEs, so no
                // vertex gets externalNeId.
                neparser.setExternalNes(Arrays.asList());
                neparser.parseAndSaveSourceData();
            });
        }
    }

    /**
     * This protected factory lets a subclass change how parsers are built; each parser gets the
     * shared dataParser.
     */
    protected SourceParser createParser(IGraph graph, Schema schema, String path, List<PackageData> extractResult) {
        SourceParser sourceParser = new SourceParser(schema, path, extractResult);
        sourceParser.setParser(dataParser);
        return sourceParser;
    }

    public void kgComputation(Integer taskId) {
        long startTime = System.currentTimeMillis();
        LOG.info("begin to kgComputation by schema condition. task:{}", taskId);

        if (schema == null) {
            LOG.warn("schema is empty, skip compute new relations. task:{}", taskId);
            return;
        }

        List<SchemaRelation> schemaRelations = schema.getAllSchemaRelations();
        if (CollectionUtils.isEmpty(schemaRelations)) {
            return;
        }
        StringBuilder buf = new StringBuilder(System.lineSeparator() + "Compute new relation details:");

        try {
            // ne-contain is matched ignoring case and is not computed.
            List<SchemaRelation> srl = schemaRelations.stream()
                    .filter(sr -> !"ne-contain".equalsIgnoreCase(sr.getTypeName()))
                    .collect(Collectors.toList());
            // Each execute runs on the common parallel pool concurrently against the same graph,
            // and the collected list keeps the schema relations' order for logging.
            List<RelationComputing> threads = srl.parallelStream().map(sr -> {
                RelationComputing rc = new RelationComputing(sr, graph, sr.toScript(normalizer));
                rc.execute();
                return rc;
            }).collect(Collectors.toList());

            printLog(threads, buf, taskId);

        } finally {
            // This runs even when a computation throws, in which case buf may hold only its
            // header.
            LOG.info("task:{} end to compute relation takes {} ms, detail:{}",
                    taskId, System.currentTimeMillis() - startTime, buf.toString());
        }
    }

    /**
     * For example, three computations with counts 5, 0 and 2 log the first and third lines, then
     * nocount 1 and total relation 7.
     */
    private void printLog(List<RelationComputing> threads, StringBuilder buf, Integer projectId) {
        int totalCnt = 0;
        buf.append(" threads:").append(threads.size()).append(System.lineSeparator());
        int noCntThread = 0;
        for (RelationComputing cnt : threads) {
            if (cnt.getRelationCount() > 0) {
                buf.append(cnt.getRelationType())
                        .append(" : ")
                        .append(cnt.getRelationCount())
                        .append(" , fromV:")
                        .append(cnt.getFromCount())
                        .append(" , toV: ")
                        .append(cnt.getToCount())
                        .append(System.lineSeparator());
                totalCnt = totalCnt + cnt.getRelationCount();
            } else {
                noCntThread ++;
            }
        }
        buf.append("===== task:")
                .append(projectId)
                .append(" nocount:")
                .append(noCntThread)
                .append(", total relation: ")
                .append(totalCnt);
    }

    /**
     * Checks only the last path segment. "/x/a.topo" qualifies, while "NE=1.topo" does not, so a
     * topo entry is never also an NE entry.
     */
    protected boolean isTopoFile(String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        if (!fileName.startsWith("NE=") && fileName.endsWith("topo")) {
            return true;
        }
        return false;
    }

    /**
     * Any path whose last segment starts with NE= counts, whether or not it is really a directory.
     */
    protected boolean isNeDirectory(String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        if (fileName.startsWith("NE=")) {
            return true;
        }
        return false;
    }
}
