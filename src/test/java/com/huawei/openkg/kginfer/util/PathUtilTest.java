/*
 * Checks PathUtil.isU. A path counts as U only when it is a single hop from A to B with count 1 or
 * *. Count 2 or an extra vertex gives false, and a path that does not start at A or end at B
 * throws IllegalArgumentException.
 */
package com.huawei.openkg.kginfer.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PathUtilTest {

    @Test
    void onlyOneHopIsU() {
        assertTrue(PathUtil.isU("[A]<typeName:has,1>[B]"));
        assertTrue(PathUtil.isU("[A]<typeName:has,*>[B]"));
        assertFalse(PathUtil.isU("[A]<typeName:has,2>[B]"));
        assertFalse(PathUtil.isU("[A]<typeName:has,1>[X]<typeName:has,1>[B]"));
    }

    @Test
    void pathMustRunFromAToB() {
        assertThrows(IllegalArgumentException.class, () -> PathUtil.isU("[X]<typeName:has,1>[B]"));
        assertThrows(IllegalArgumentException.class, () -> PathUtil.isU("[A]<typeName:has,1>[C]"));
    }
}
