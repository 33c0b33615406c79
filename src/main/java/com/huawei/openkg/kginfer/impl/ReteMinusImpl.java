/*
 * Infers causal links between pairs of events in a graph. load imports the task data into an
 * indexed graph, compute runs the relation computation on it, and inference then matches the
 * rules. For inference, each rule becomes two event-to-entity relation queries, and each distinct
 * query result is fetched once into a shared cache. The event sets are then filtered with compiled
 * expressions, and every A/B event pair is tested against the rule. Matching pairs are copied into
 * a separate result graph with an edge from event B to event A, typed by the rule. Calls must run
 * in the order load, compute, inference, because inference drops the helper the first two use.
 */
package com.huawei.openkg.kginfer.impl;

import com.huawei.openkg.graph.Condition;
import com.huawei.openkg.graph.IGraph;
import com.huawei.openkg.graph.Relation;
import com.huawei.openkg.graph.RelationQueryCond;
import com.huawei.openkg.graph.Variable;
import com.huawei.openkg.graph.Vertex;
import com.huawei.openkg.graph.VertexQueryCond;
import com.huawei.openkg.graph.lexpr.ExprScript;
import com.huawei.openkg.graph.normal.IndexedGraph;
import com.huawei.openkg.kginfer.api.KgInferService;
import com.huawei.openkg.kginfer.model.InferenceRule;
import com.huawei.openkg.kginfer.util.PathUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  因果关联推理，实现Rete算法
 */
public class ReteMinusImpl implements KgInferService {
    private static final Logger LOG = LoggerFactory.getLogger(ReteMinusImpl.class);

    protected InferTask task;
    /**
     * Set in load and reused by compute, so the time compute logs covers both import and
     * computation.
     */
    protected long startTime;

    /**
     * Created in load, used by compute, and set to null at the start of inference.
     */
    private TaskCreater taskCreater;

	/**
	 * Maps rule id to its prepared queries and compiled scripts. It is set to null after
	 * inference, so a second inference call on the same instance fails.
	 */
	private Map<String, RuleNode> ruleCache = new HashMap<>();
	/**
	 * Keyed by the rule's _akey_ or _bkey_ value, so rules naming the same key share one query
	 * result.
	 */
	private Map<String, ANode> aCache;

    /** 构造函数 */
    public ReteMinusImpl(InferTask task) {
        this.task = Objects.requireNonNull(task, "task is null");
    }

    @Override
    public IGraph load() {
        startTime = System.currentTimeMillis();
        // 加载数据
        IGraph graph = new IndexedGraph(task.getSchema(), "g");
        taskCreater = new TaskCreater(task.getSchema(), graph,
            new DataParser(task.getSchema(), graph), task.getNormalizer());
        taskCreater.kgImport(task.getData(), task.getTaskId());
        task.getData().clear();
        LOG.info("task:{} init ok, v:{}, e:{}, takes {} ms.", task.getTaskId(), taskCreater.getGraph().getVSize(),
            taskCreater.getGraph().getESize(), System.currentTimeMillis() - startTime);

        return graph;
    }

    @Override
    public IGraph compute() {
        taskCreater.kgComputation(task.getTaskId());
        LOG.info("task:{} relation compution ok, v:{}, e:{}, total takes {} ms.", task.getTaskId(),
            taskCreater.getGraph().getVSize(), taskCreater.getGraph().getESize(), System.currentTimeMillis() - startTime);

        return taskCreater.getGraph();
    }

    @Override
    public IGraph inference() {
        String taskStartTime = task.getStartTime();
        String endTime = task.getEndTime();
        IGraph graph = taskCreater.getGraph();
        // From here on, compute and any further inference call on this instance would hit a null
        // taskCreater.
        taskCreater = null; // release reference early
        List<InferenceRule> rules = task.getRules();
        // Sized for up to two distinct keys per rule.
        aCache = new ConcurrentHashMap<>(rules.size() * 2 + 1);
        buildRuleCache(taskStartTime, endTime, rules);

        long start = System.currentTimeMillis();
        // Must follow buildRuleCache, which creates the ANode entries that this call fills.
        initANode(graph);
        LOG.info("projectId:{} pre-fetch vertexs takes {} ms", task.getTaskId(), System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        IGraph rltGraph = new IndexedGraph(task.getSchema(), "rltGraph");
        inferenceMatch(rules, rltGraph, graph, taskStartTime, endTime);
        LOG.info("projectId:{} match rules takes {} ms", task.getTaskId(), System.currentTimeMillis() - start);
        cleanCache();

        return rltGraph;
    }

	private void inferenceMatch(List<InferenceRule> rules, IGraph rltGraph, IGraph graph, String taskStartTime,
	    String endTime) {
		// Rules are matched in parallel; each one only reads the caches and adds its matches to
		// the shared rltGraph.
		rules.parallelStream().forEach(rule -> match(rltGraph, graph, rule, taskStartTime, endTime));
	}

	private void cleanCache() {
		ruleCache.clear();
		ruleCache = null;
		aCache.clear();
		aCache = null;
	}

	/**
	 * 并行预取每个A节点的事件->实体映射
	 */
	private void initANode(IGraph graph) {
		// Each cache entry's relation query runs once here, however many rules share its key.
		aCache.values().parallelStream().forEach(anode -> anode.relations = mapE(graph, anode.rcond));
	}

	private void buildRuleCache(String startTime, String endTime, List<InferenceRule> rules) {
		// Optional expressions a rule may carry. Only the non-empty ones are compiled, and the
		// check methods look the scripts up under these same names.
		String[] innerExpr = new String[] { "eventB_eventA_inner", "entityA_entityB_inner", "eventA_entityA_inner",
		    "eventB_entityB_inner", "objectA_eventB", "objectB_eventA" };
		rules.forEach(rule -> {
			RuleNode rnode = new RuleNode();
			arcond(rnode, rule, startTime, endTime);
			brcond(rnode, rule, startTime, endTime);

			rnode.akey = (String) rule.getRule().get("_akey_");
			rnode.bkey = (String) rule.getRule().get("_bkey_");
			ruleCache.put(rule.ruleId(), rnode);
			// The first rule to use a key fixes that key's query condition; later rules with the
			// same key reuse it even if their own A conditions differ.
			if (!aCache.containsKey(rnode.akey)) {
				aCache.put(rnode.akey, new ANode());
				aCache.get(rnode.akey).rcond = rnode.arcond;
			}
			// If a bkey equals an existing key, the B side reuses that key's earlier condition
			// instead of this rule's brcond.
			if (!aCache.containsKey(rnode.bkey)) {
				aCache.put(rnode.bkey, new ANode());
				aCache.get(rnode.bkey).rcond = rnode.brcond;
			}
			for (String key : innerExpr) {
				String expr = (String) rule.getRule().get(key);
				if (!isEmpty(expr)) {
					rnode.scriptCache.put(key, ExprScript.compile(expr, task.getNormalizer()));
				}
			}
		});
	}

	/**
	 * Takes both filtered event sets for the rule and links every pair that passes check. It
	 * returns early when either side is empty, so no pairs are tested.
	 */
	private void match(IGraph rltGraph, IGraph graph, InferenceRule rule, String startTime, String endTime) {
		Map<Vertex, String> eas = queryEventA(graph, rule, startTime, endTime);
		Map<Vertex, String> ebs = queryEventB(graph, rule, startTime, endTime);
		if (eas.isEmpty() || ebs.isEmpty()) {
			return;
		}
		/* 对Ea,Eb数据做笛卡尔组合 */
		for (Map.Entry<Vertex, String> eb : ebs.entrySet()) {
			for (Map.Entry<Vertex, String> ea : eas.entrySet()) {
				if (check(graph, ea, eb, rule)) {
					/* hold the matched result */
					rltGraph.addV(ea.getKey());
					rltGraph.addV(eb.getKey());
					// The edge runs from event B to event A, with an empty relation id.
					rltGraph.relation("", eb.getKey().getId(), ea.getKey().getId(), rule.relationType()); // 条件匹配成功
				}
			}
		}
	}

	/**
	 * Runs the tests in a fixed order and stops at the first failure: the same event on both
	 * sides, then the time limit, then the four optional expressions, then the entity relation.
	 */
	private boolean check(IGraph graph, Map.Entry<Vertex, String> ea, Map.Entry<Vertex, String> eb,
	    InferenceRule rule) {
		//check if EA and EB is match the rule
		if (ea.getKey().getId().equals(eb.getKey().getId())) {
			return false;
		}

		Map<? ,?> tmap = (Map<?, ?>) rule.getRule().get("eventB_eventA");
		String timeDiff = (String)tmap.get("eventB_eventA");
		if (! checkTimeDiff(ea.getKey(), eb.getKey(), timeDiff)) {
			return false;
		}

		// One variable map is shared by the four expression checks, so a later script also sees
		// the bindings set by earlier ones.
		Map<String, Variable> vars = new HashMap<>();

		if (! eventABExprCheck(ea, eb, vars, rule)) {
			return false;
		}
		if (! entityABExprCheck(graph, ea, eb, vars, rule)) {
			return false;
		}

		if (! oeABExprCheck(graph, ea, eb, vars, rule)) {
			return false;
		}
		if (! oeBAExprCheck(graph, ea, eb, vars, rule)) {
			return false;
		}

        // Both events on the same entity id pass without any relation lookup.
        if (ea.getValue().equals(eb.getValue())) {
			return true;
		}

		// Entities of the same type name also pass without a relation lookup.
		if (typeName(rule, "entityA").equals(typeName(rule, "entityB"))) {
			return true;
		}

		Map<?, ?> rmap = (Map<?, ?>)rule.getRule().get("entityA_entityB");
		String objab = (String)rmap.get("relationConditions");
		// Path patterns that are neither the plain A-to-B form nor accepted by PathUtil.isU are
		// not evaluated, and the pair passes.
		if (!"[A]<*,*>[B]".equals(objab) && ! PathUtil.isU(objab)) {
			LOG.info("only support U-Type: {}", objab);
			return true; // ignore other condition
		}
		// Otherwise the pair needs a non-empty result from queryRelations for the two entity ids
		// with ID_FROM_AND_TO.
		return !graph.queryRelations(Arrays.asList(ea.getValue(), eb.getValue()), IGraph.ID_FROM_AND_TO).isEmpty();
	}

	private final boolean oeBAExprCheck(IGraph graph, Map.Entry<Vertex, String> ea, Map.Entry<Vertex, String> eb,
	    Map<String, Variable> vars, InferenceRule rule) {
		String oBeAExpr = (String) rule.getRule().get("objectB_eventA");
		if (!isEmpty(oBeAExpr)) {
			vars.put("objectB", graph.getVertex(eb.getValue()));
			vars.put("eventA", ea.getKey());
			return ruleCache.get(rule.ruleId()).scriptCache.get("objectB_eventA").eval(vars);
		}
		return true;
	}

	private final boolean oeABExprCheck(IGraph graph, Map.Entry<Vertex, String> ea, Map.Entry<Vertex, String> eb,
	    Map<String, Variable> vars, InferenceRule rule) {
		String oAeBExpr = (String) rule.getRule().get("objectA_eventB");
		if (!isEmpty(oAeBExpr)) {
			vars.put("objectA", graph.getVertex(ea.getValue()));
			vars.put("eventB", eb.getKey());
			return ruleCache.get(rule.ruleId()).scriptCache.get("objectA_eventB").eval(vars);
		}
		return true;
	}

	private final boolean entityABExprCheck(IGraph graph, Map.Entry<Vertex, String> ea, Map.Entry<Vertex, String> eb,
	    Map<String, Variable> vars, InferenceRule rule) {
		String entityInner = (String) rule.getRule().get("entityA_entityB_inner");
		if (! isEmpty(entityInner)) {
			vars.put("objectA", graph.getVertex(ea.getValue()));
			vars.put("objectB", graph.getVertex(eb.getValue()));
			return ruleCache.get(rule.ruleId()).scriptCache.get("entityA_entityB_inner").eval(vars);
		}
		return true;
	}

	private final boolean eventABExprCheck(Map.Entry<Vertex, String> ea, Map.Entry<Vertex, String> eb,
	    Map<String, Variable> vars, InferenceRule rule) {
		String eventInner = (String) rule.getRule().get("eventB_eventA_inner");
		if (! isEmpty(eventInner)) {
			vars.put("eventA", ea.getKey());
			vars.put("eventB", eb.getKey());
			return ruleCache.get(rule.ruleId()).scriptCache.get("eventB_eventA_inner").eval(vars);
		}
		return true;
	}

	/**
	 * Passes when the events' alarmRaisedTime values are at most timeDiff minutes apart. For
	 * example, 10:00:00 and 10:05:30 are 330 s apart, which is 5.5 minutes. A limit of "5" fails
	 * (5.5 - 5 = 0.5), while "6" passes (-0.5). An empty limit or "-1" means no limit.
	 */
	private static final boolean checkTimeDiff(Vertex vertexA, Vertex vertexB, String timeDiff) {
        if (isEmpty(timeDiff) || Objects.equals(timeDiff, "-1")) {
            return true;
        }
        long timeA = convertToEpochSecond((String)vertexA.getProperty("alarmRaisedTime"), "yyyy-MM-dd HH:mm:ss");
        long timeB = convertToEpochSecond((String)vertexB.getProperty("alarmRaisedTime"), "yyyy-MM-dd HH:mm:ss");
        // A time that did not parse fails the limit, even when both events lack one.
        if (timeA == 0L || timeB == 0L) {
            return false;
        }
        // subtractExact throws ArithmeticException on overflow instead of wrapping around.
        double time = Math.abs(Math.subtractExact(timeA, timeB)) * 1.0 / 60.0;
        // The limit must be a whole number of minutes; a value such as "2.5" makes parseInt throw.
        return time - Integer.parseInt(timeDiff) < 1e-6;
    }

    /**
     * A null input makes trim throw, which is caught; Long.parseLong(null) then throws
     * NumberFormatException, so the result is 0.
     */
    private static final long convertToEpochSecond(String timeStr, String format) {
        try {
            LocalDateTime time = LocalDateTime.parse(timeStr.trim(), DateTimeFormatter.ofPattern(format));
            // The parsed local time is read in the JVM default zone, so both events of a pair are
            // converted the same way.
            return time.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
        } catch (Exception e) {
            // 如果数据不是该格式，则尝试直接按时间戳解析
            try {
                // Fallback: a numeric string is taken as epoch seconds as-is.
                return Long.parseLong(timeStr);
            } catch (NumberFormatException e1) {
                // Neither the date pattern nor a plain number parsed, so the event counts as epoch
                // 0 and any time-limited pair with it fails the limit.
                return 0L;
            }
        }
    }

	/**
	 * Builds the A-side query: events of the rule's eventA kind within the task time range, linked
	 * by the eventA_entityA relation to entities matching entityA.
	 */
	private void arcond(RuleNode rnode, InferenceRule rule, String startTime, String endTime) {
		VertexQueryCond eventC = buildVQC(rule, "eventA");
		// add time range to vertex
		eventC.setStartTime(startTime);
		eventC.setEndTime(endTime);

		VertexQueryCond entityC = buildVQC(rule, "entityA");
		RelationQueryCond rcond = buildRQC(rule, "eventA_entityA", eventC, entityC);
		rnode.arcond = rcond;
	}

	private void brcond(RuleNode rnode, InferenceRule rule, String startTime, String endTime) {
		VertexQueryCond eventC = buildVQC(rule, "eventB");
		eventC.setStartTime(startTime);
		eventC.setEndTime(endTime);

		VertexQueryCond entityC = buildVQC(rule, "entityB");
		RelationQueryCond rcond = buildRQC(rule, "eventB_entityB", eventC, entityC);
		rnode.brcond = rcond;
	}

	/**
	 * Without an eventA_entityA_inner script, this returns the shared cached map itself; otherwise
	 * it returns a new map holding only the pairs the script accepts.
	 */
	private Map<Vertex, String> queryEventA(IGraph graph, InferenceRule rule, String startTime, String endTime) {
		Map<Vertex, String> eas = aCache.get(ruleCache.get(rule.ruleId()).akey).relations;
		String eeAInnerExpr = (String) rule.getRule().get("eventA_entityA_inner");
		if (!isEmpty(eeAInnerExpr)) {
			// Reused for every pair; both keys are overwritten on each iteration before
			// evaluation.
			Map<String, Variable> vars = new HashMap<String, Variable>(3);
			Map<Vertex, String> rlt = new HashMap<Vertex, String>(eas.size() + 1);
			eas.forEach((event, entity) -> {
				vars.put("eventA", event);
				vars.put("objectA", graph.getVertex(entity));
				if (ruleCache.get(rule.ruleId()).scriptCache.get("eventA_entityA_inner").eval(vars)) {
					rlt.put(event, entity);
				}
			});
			return rlt;
		}
		return eas;
	}

	/**
	 * Mirrors queryEventA for the B side, using the bkey cache entry and the eventB_entityB_inner
	 * script.
	 */
	private Map<Vertex, String> queryEventB(IGraph graph, InferenceRule rule, String startTime, String endTime) {
		Map<Vertex, String> ebs = aCache.get(ruleCache.get(rule.ruleId()).bkey).relations;
		String eeBInnerExpr = (String) rule.getRule().get("eventB_entityB_inner");
		if (!isEmpty(eeBInnerExpr)) {
			Map<String, Variable> vars = new HashMap<String, Variable>(3);
			Map<Vertex, String> rlt = new HashMap<Vertex, String>(ebs.size() + 1);
			ebs.forEach((event, entity) -> {
				vars.put("eventB", event);
				vars.put("objectB", graph.getVertex(entity));
				if (ruleCache.get(rule.ruleId()).scriptCache.get("eventB_entityB_inner").eval(vars)) {
					rlt.put(event, entity);
				}
			});
			return rlt;
		}
		return ebs;
	}

	/* A->E ,[event]-(happenOn)->[entity] */
	private Map<Vertex, String> mapE(final IGraph graph, final RelationQueryCond rcond) {
		List<Relation> relations = graph.queryRelations(rcond);

		try {
			// toMap throws IllegalStateException when one event has more than one matching edge,
			// which sends control to the fallback below.
			return relations.stream()
			    .collect(Collectors.toMap(edge -> graph.getVertex(edge.getFromId()), edge -> edge.getToId()));
		} catch (Exception e) {
			// The fallback runs only after toMap has seen at least one edge, so relations.get(0)
			// exists here.
			LOG.error("event has more than one happenOn relation: {}", relations.get(0).getType());
			// Keeps an edge when its target id equals the event's externalNeId, or when the target
			// entity's externalNeId equals the event's.
			List<Relation> relations2 = relations.stream().filter(relation -> {
				Vertex event = graph.getVertex(relation.getFromId());
				if (event.hasProperty("externalNeId") && relation.getToId().equals(event.getProperty("externalNeId"))) {
					return true;
				}
				Vertex entity = graph.getVertex(relation.getToId());
				return entity.hasProperty("externalNeId") && event.hasProperty("externalNeId")
				    && entity.getProperty("externalNeId").equals(event.getProperty("externalNeId"));
			}).collect(Collectors.toList());
			Map<Vertex, String> rlt = new HashMap<>();
			// If several edges for one event survive the filter, the last one put wins.
			relations2.forEach(edge -> rlt.put(graph.getVertex(edge.getFromId()), edge.getToId()));
			return rlt;
		}

	}

	/**
	 * Turns one node section of the rule into a vertex query. typeName becomes a one-element type
	 * set, and _exprCond_ is passed through as a Condition. AlarmID/alarmId are skipped, and every
	 * other key becomes an exact-match property with a single value.
	 */
	private VertexQueryCond buildVQC(InferenceRule rule, String key) {
		Map<?, ?> map = (Map<?, ?>) rule.getRule().get(key);
		VertexQueryCond vqc = new VertexQueryCond();
		Map<String, List<String>> properties = new HashMap<>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			switch ((String) entry.getKey()) {
			case "typeName":
				vqc.setTypeNames(new HashSet<>(Arrays.asList((String) entry.getValue())));
				break;
			case "_exprCond_":
				vqc.setExprCond((Condition) entry.getValue());
				break;
			case "AlarmID": // ignore alarmId
			case "alarmId":
				break;
			default:
				properties.put((String) entry.getKey(), Arrays.asList((String) entry.getValue()));
				break;
			}
		}
		// Properties are set only when at least one key fell through to the default branch.
		if (!properties.isEmpty()) {
			vqc.setProperties(properties);
		}
		return vqc;
	}

	/**
	 * Only typeName from the relation section is applied. _exprCond_ is dropped silently, and any
	 * other key is logged and ignored.
	 */
	private RelationQueryCond buildRQC(InferenceRule rule, String key, VertexQueryCond from, VertexQueryCond to) {
		RelationQueryCond rqc = new RelationQueryCond();
		rqc.setFromVertexCond(from);
		rqc.setToVertexCond(to);
		Map<?, ?> map = (Map<?, ?>) rule.getRule().get(key);
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			switch ((String) entry.getKey()) {
			case "typeName":
				rqc.setTypeNames(new HashSet<>(Arrays.asList((String) entry.getValue())));
				break;
			case "_exprCond_":
				break;
			default:
				LOG.error("Not support relation condtion: key={}", entry.getKey());
				break;
			}
		}
		return rqc;
	}

	/**
	 * Reads the typeName entry from the rule's section for the given key; returns null when the
	 * section has no such entry.
	 */
	private String typeName(InferenceRule rule, String key) {
		Map<?, ?> map = (Map<?, ?>) rule.getRule().get(key);
		return (String) map.get("typeName");
	}

	/**
	 * Per-rule prepared state: cache keys, both relation conditions, and the compiled scripts
	 * keyed by expression name.
	 */
	private static class RuleNode {
		String akey;
		String bkey;
		RelationQueryCond arcond;
		RelationQueryCond brcond;
		Map<String, ExprScript> scriptCache = new HashMap<>(6);
	}

	private static class ANode {
		RelationQueryCond rcond;
		/**
		 * Event vertex mapped to the id of the entity it links to; filled by initANode.
		 */
		Map<Vertex, String> relations;
	}

	/**
	 * Treats null and "" alike, so a missing rule entry and an empty one both count as absent.
	 */
	private static final boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

}
