/*
 * Tests that the OCR quality evaluator accepts readable text in Latin or Chinese script, and
 * rejects whitespace-only, symbol-heavy, single-character-line and repeated-line output.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ImageOcrQualityEvaluatorTest {

    private final ImageOcrQualityEvaluator evaluator = new ImageOcrQualityEvaluator();

    @Test
    void acceptsReadableTextInAnyScript() {
        assertThat(evaluator.isIndexable("Quarterly revenue")).isTrue();
        assertThat(evaluator.isIndexable("季度销售收入统计图")).isTrue();
        assertThat(evaluator.isIndexable("A\nB\nC\nSales report\nRegion North")).isTrue();
    }

    @Test
    void rejectsBlankShortSymbolicSingleCharAndRepeatedText() {
        assertThat(evaluator.isIndexable("  \n ")).isFalse();
        assertThat(evaluator.isIndexable("a-b-c-d")).isFalse();
        assertThat(evaluator.isIndexable("abcd1234#%$&*@!?+=~^<>")).isFalse();
        // This pairs with the three-letter case in the first test, where three single-character
        // lines out of five pass but four push the text over the limit.
        assertThat(evaluator.isIndexable("A\nB\nC\nD\nSales report")).isFalse();
        assertThat(evaluator.isIndexable("Total sales\nTotal sales\nTotal sales\nTotal sales\nRegion")).isFalse();
        // Three identical lines out of four still pass while four out of five fail, so the
        // repetition limit lies between these two cases.
        assertThat(evaluator.isIndexable("Total sales\nTotal sales\nTotal sales\nRegion")).isTrue();
    }
}
