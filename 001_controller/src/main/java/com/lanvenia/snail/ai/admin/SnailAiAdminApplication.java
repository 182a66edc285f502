package com.lanvenia.snail.ai.admin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.lanvenia.snail.ai")
public class SnailAiAdminApplication {

    public static void main(String[] args) {
        SpringApplication.run(SnailAiAdminApplication.class, args);
    }
}
