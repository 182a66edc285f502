/*
 * Input to DocumentImageKnowledgeChunkBuilder: the target RAG and document ids, the document name
 * shown in the chunk text, the first chunk index (null means 0) and the Docling images.
 */
package com.lanvenia.snail.ai.features.rag.pipeline;

import com.lanvenia.snail.ai.features.rag.docling.DoclingParseResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImageKnowledgeChunkBuildRequest {

    private Long ragId;

    private Long documentId;

    private String documentName;

    private Integer startChunkIndex;

    private List<DoclingParseResult.DoclingImage> images;
}
