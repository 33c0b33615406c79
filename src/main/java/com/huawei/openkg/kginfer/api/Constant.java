/*
 * Shared string constants: map keys for parsed entity and relation records, keys of the
 * trigger-graph result, a date-time pattern, and rule, knowledge-base, package and network-element
 * field names grouped in nested interfaces. Fields of an interface are implicitly public static
 * final, so each value is a compile-time constant.
 */
package com.huawei.openkg.kginfer.api;

public interface Constant {
    /**
     * Key holding the type of each entity or relation map; DataParser casts its value to String,
     * so a non-string value there fails with ClassCastException.
     */
    String TYPE_NAME = "typeName";
    String NAME = "name";
    /**
     * First key IDGenerator tries when deriving an entity id, ahead of "_id" and "id".
     */
    String SERIAL_NO = "serialNo";
    String ID = "id";
    String ALARM_ID = "alarmId";
    String ALARM_LEVEL = "alarmLevel";
    String ALARM_TYPE = "alarmType";
    String ALARM_RAISED_TIME = "alarmRaisedTime";
    String ALARM_CLEARED_TIME = "alarmClearedTime";
    String FROM_TYPE = "fromType";
    String TO_TYPE = "toType";
    /**
     * Second choice for a relation's source id, after FROM_ID and before "_from"; TO_SERIAL_NO
     * plays the same role for the target.
     */
    String FROM_SERIAL_NO = "fromSerialNo";
    String TO_SERIAL_NO = "toSerialNo";
    /**
     * ENTITIES and RELATIONS are the two keys of the map built by Functions.triggerGraph.
     */
    String ENTITIES = "entities";
    String RELATIONS = "relations";
    String FROM_ID = "fromId";
    String TO_ID = "toId";
    String NETYPE = "neType";
    String EXTERNAL_NE_ID = "externalNeId";
    String NE_CONTAIN = "ne-contain";
    String ALARM_NAME = "alarmName";
    /**
     * Same string as RuleKey.RULE_ID, so either constant reads the same map entry.
     */
    String RULE_ID = "ruleId";
    /**
     * Date-time pattern with a 24-hour clock, so twenty past two in the afternoon renders as
     * 14:20:00.
     */
    String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    String SCHEMA_CONDITION = "condition";

    interface Trigger {
        String CONFIDENCE = "confidence";
        String RELATION_TYPE = "relationType";
    }

    interface RuleKey {
        String RULE_ID = "ruleId";
        String RULE_NAME = "ruleName";
        String EXPR_COND = "_exprCond_";
        String A_COND_KEY = "_akey_";
        String B_COND_KEY = "_bkey_";
        String EVENTA = "eventA";
        String EVENTB = "eventB";
        String ENTITYA = "entityA";
        String OBJECTA = "objectA";
        String ENTITYB = "entityB";
        String OBJECTB = "objectB";
        String ENTITYA_ENTITYB = "entityA_entityB";
        String ENTITYA_ENTITYB_INNER = "entityA_entityB_inner";
        String RELATION_CONDITIONS = "relationConditions";
        String EVENTA_ENTITYA = "eventA_entityA";
        String EVENTA_ENTITYA_INNER = "eventA_entityA_inner";
        String EVENTB_ENTITYB = "eventB_entityB";
        String EVENTB_ENTITYB_INNER = "eventB_entityB_inner";
        String EVENTB_EVENTA = "eventB_eventA";
        String EVENTB_EVENTA_INNER = "eventB_eventA_inner";

        String OBJECTA_EVENTB = "objectA_eventB";
        String OBJECTB_EVENTA = "objectB_eventA";
    }

    interface KB {
        String INFERENCE_RULE_TYPE = "inferenceRule";
        String SCHEMA_ID = "id";
        String SCHEMA_ENTITIES = "entityTypes";
        String SCHEMA_RELATIONS = "relationTypes";
        String SCHEMA_STATISTICS = "statistics";
        String TYPE = "type";
        String LEVEL = "level";
        String FROMNAME = "fromName";
        String TONAME = "toName";
        String PARENT_TYPE = "parentName";
        String ATTRIBUTES = "attributes";
    }

    interface Package {
        String NE_DIRECTORY_PRE = "NE=";
        String TOPO_DIRECTORY_SUF = "topo";
    }

    interface ExternalNE {
        /**
         * Same values as the top-level NETYPE and EXTERNAL_NE_ID, so either pair reads the same
         * entries.
         */
        String NE_TYPE = "neType";
        String EXTERNAL_NE_ID = "externalNeId";
    }
}
