/*
 * Word substitution table used as a String function: mapped words are replaced and unmapped ones
 * pass through unchanged.
 */
package com.huawei.openkg.graph.lexpr;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class Normalizer implements Function<String, String> {
    private Map<String, String> mapping;

    {
        mapping = new HashMap<>();
    }

    public Normalizer append(String wordOri, String wordTarget) {
        // A repeated source word overwrites its earlier target.
        mapping.put(wordOri, wordTarget);

        return this;
    }

    @Override
    public String apply(String word) {
        return mapping.getOrDefault(word, word);
    }
}
