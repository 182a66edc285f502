CREATE TABLE IF NOT EXISTS model_config (
    id              BIGSERIAL PRIMARY KEY,
    adapter_key     VARCHAR(64)  NOT NULL,
    provider_key    VARCHAR(64),
    base_url        VARCHAR(512),
    api_key         VARCHAR(512),
    model_key       VARCHAR(128),
    config_json     TEXT,
    vision_fallback BOOLEAN      NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS rag_chunk (
    id              BIGSERIAL PRIMARY KEY,
    rag_id          BIGINT,
    document_id     BIGINT,
    paragraph_index INT,
    chunk_index     INT,
    content         TEXT,
    token_count     INT,
    content_hash    VARCHAR(64),
    source_type     VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS rag_document_image (
    id             BIGSERIAL PRIMARY KEY,
    rag_id         BIGINT,
    document_id    BIGINT,
    chunk_id       BIGINT,
    resource_id    BIGINT,
    image_index    INT,
    image_url      VARCHAR(1024),
    caption        TEXT,
    figure_no      VARCHAR(64),
    figure_title   TEXT,
    section_title  TEXT,
    source_page    INT,
    document_name  VARCHAR(512),
    ocr_text       TEXT
);
