/*
 * Runs one multimodal chat call for a stored model configuration. It loads the config by id, finds
 * the adapter whose key equals the config's adapter key, has that adapter build a chat model, then
 * sends a system message and a user message carrying text plus one media attachment. The reply
 * text is returned. A missing config and any failure while building or calling surface as
 * ModelCallException.
 */
package com.lanvenia.snail.ai.model.service;

import com.lanvenia.snail.ai.common.model.ModelCallException;
import com.lanvenia.snail.ai.model.chat.ChatModelAdapter;
import com.lanvenia.snail.ai.model.chat.ChatModelSpec;
import com.lanvenia.snail.ai.persistence.model.mapper.ModelConfigMapper;
import com.lanvenia.snail.ai.persistence.model.po.ModelConfigPO;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeTypeUtils;

/**
 * 模型运行时：按模型配置构建对话模型并发起调用。
 */
@Service
@RequiredArgsConstructor
public class ModelRuntimeHandler {

    private final ModelConfigMapper modelConfigMapper;
    private final List<ChatModelAdapter> chatModelAdapters;

    /**
     * 发送系统提示词、用户文本和一个媒体文件（如图片），返回模型回复文本。
     */
    public String chat(ChatMediaRequest request) {
        ModelConfigPO config = modelConfigMapper.selectById(request.modelConfigId());
        // Checked outside the try so this specific message is not rewrapped as a generic call
        // failure.
        if (config == null) {
            throw new ModelCallException("模型配置不存在: " + request.modelConfigId(), null);
        }
        try {
            // A chat model is built per request; when no adapter matches, the
            // IllegalStateException is caught below and wrapped.
            ChatModel chatModel = chatModelAdapters.stream()
                    .filter(adapter -> adapter.adapterKey().equals(config.getAdapterKey()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("不支持的模型适配器: " + config.getAdapterKey()))
                    .create(new ChatModelSpec(config.getAdapterKey(), config.getProviderKey(), config.getBaseUrl(),
                            config.getApiKey(), config.getModelKey(), config.getConfigJson()));
            // mimeType must be a parseable MIME string such as image/png; a malformed value throws
            // and becomes a ModelCallException.
            UserMessage userMessage = UserMessage.builder()
                    .text(request.userPrompt())
                    .media(Media.builder()
                            .mimeType(MimeTypeUtils.parseMimeType(request.mimeType()))
                            .data(request.data())
                            .name(request.fileName())
                            .build())
                    .build();
            // The system message goes first; the text of the first result is returned, and a
            // response with no result throws here and is wrapped.
            return chatModel.call(new Prompt(List.of(new SystemMessage(request.systemPrompt()), userMessage)))
                    .getResult().getOutput().getText();
        } catch (Exception e) {
            // Catches every exception, including the adapter lookup failure, so callers see only
            // ModelCallException with the original as cause.
            throw new ModelCallException("模型调用失败: " + e.getMessage(), e);
        }
    }

    /**
     * 带媒体文件的对话请求
     */
    public record ChatMediaRequest(Long modelConfigId, String userPrompt, String systemPrompt, String mimeType,
                                   String fileName, byte[] data) {
    }
}
