/*
 * Checks that loadSchema accepts either one JSON resource or a folder. The single file yields only
 * its own types, while the folder merges all of its type and relation files.
 */
package com.huawei.openkg.kginfer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.openkg.kginfer.model.Schema;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SchemaUtilTest {

    @Test
    void loadsJsonResourceAndNumberedFolder() {
        Schema one = new Schema();
        SchemaUtil.loadSchema("schema-pkg/schema/dynamic/entity/entityTypes_1.json", one);
        assertNotNull(one.getSchemaEntity("Board"));
        assertNull(one.getSchemaEntity("PowerFail"));
        // the listed attributes plus the four that every type keeps
        assertEquals(Arrays.asList("externalNeId", "name", "neType", "vnfDn"),
            one.getSchemaEntity("Board").getAttrNames());

        Schema all = new Schema();
        SchemaUtil.loadSchema("schema-pkg/schema/dynamic", all);
        assertNotNull(all.getSchemaEntity("Board"));
        assertNotNull(all.getSchemaEntity("PowerFail"));
        // Attribute names come back in alphabetical order, with the three PowerFail ones merged
        // into the four shared ones.
        assertEquals(Arrays.asList("alarmId", "alarmRaisedTime", "externalNeId", "name", "neType", "objectId", "vnfDn"),
            all.getSchemaEntity("PowerFail").getAttrNames());
        // A relation is looked up by name, source type and target type.
        assertEquals(3, all.getAllSchemaRelations().size());
        assertNotNull(all.getSchemaRelation("happenOn", "LinkDown", "Port"));
    }
}
