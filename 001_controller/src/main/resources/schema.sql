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
