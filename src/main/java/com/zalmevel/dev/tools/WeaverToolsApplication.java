package com.zalmevel.dev.tools;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point; none of the monitor threads are started by the code here.
 */
@SpringBootApplication
public class WeaverToolsApplication {

    public static void main(String[] args) {
        // Ends the JVM once the shell is done, so that a command run non-interactively does not
        // wait on the Elasticsearch client's I/O threads.
        System.exit(SpringApplication.exit(SpringApplication.run(WeaverToolsApplication.class, args)));
    }

}
