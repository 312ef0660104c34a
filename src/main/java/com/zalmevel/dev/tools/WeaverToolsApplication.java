package com.zalmevel.dev.tools;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point; none of the monitor threads are started by the code here.
 */
@SpringBootApplication
public class WeaverToolsApplication {

    public static void main(String[] args) {
        SpringApplication.run(WeaverToolsApplication.class, args);
    }

}
