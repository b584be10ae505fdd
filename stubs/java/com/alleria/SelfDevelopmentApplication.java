/* The host's part, done here since the platform that loaded this module is not available: start, Feign, scheduling. */
package com.alleria;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableFeignClients
@EnableScheduling
public class SelfDevelopmentApplication {
    public static void main(String[] args) {
        SpringApplication.run(SelfDevelopmentApplication.class, args);
    }
}
