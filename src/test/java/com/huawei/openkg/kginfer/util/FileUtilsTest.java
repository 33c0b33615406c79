/*
 * Checks that compress changes the text and that uncompress gives back exactly the original,
 * including its non-ASCII characters.
 */
package com.huawei.openkg.kginfer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class FileUtilsTest {

    @Test
    void compressRoundTripKeepsNonAsciiText() {
        String text = "根因: PowerFail → LinkDown, café";
        String packed = FileUtils.compress(text);
        assertNotEquals(text, packed);
        assertEquals(text, FileUtils.uncompress(packed));
    }
}
