/*
 * Minimal knowledge-base record holding only its id.
 */
package com.lanvenia.snail.ai.persistence.rag.po;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RagPO {

    private Long id;
}
