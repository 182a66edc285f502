/*
 * Starts the Spring Boot admin application. It scans beans across the whole com.lanvenia.snail.ai
 * package tree and registers MyBatis mapper interfaces from any mapper package under persistence.
 */
package com.lanvenia.snail.ai.admin;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.lanvenia.snail.ai")
@MapperScan("com.lanvenia.snail.ai.persistence.**.mapper")
public class SnailAiAdminApplication {

    public static void main(String[] args) {
        SpringApplication.run(SnailAiAdminApplication.class, args);
    }
}
