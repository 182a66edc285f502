package com.lanvenia.snail.ai.example;

import com.lanvenia.snail.ai.agent.core.executor.model.ChatModelFactory;
import com.lanvenia.snail.ai.agent.starter.EnableSnailAiAgent;
import com.lanvenia.snail.ai.common.dto.agent.ChatDispatchRequest;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 示例客户端：按配置中的模型配置构建对话模型，打印对命令行提示词的回复。
 */
@EnableSnailAiAgent
@SpringBootApplication
public class SnailAiExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(SnailAiExampleApplication.class, args);
    }

    @Bean
    @ConfigurationProperties(prefix = "snail-ai.example.model")
    public ChatDispatchRequest.ModelConfig modelConfig() {
        return new ChatDispatchRequest.ModelConfig();
    }

    @Bean
    public ApplicationRunner chatRunner(ChatModelFactory chatModelFactory, ChatDispatchRequest.ModelConfig modelConfig) {
        return args -> System.out.println(chatModelFactory.build(modelConfig).call(String.join(" ", args.getNonOptionArgs())));
    }
}
