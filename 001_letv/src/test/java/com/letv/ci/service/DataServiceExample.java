package com.letv.ci.service;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example, run by name (see README): prints whether the text given as -Dtext is not empty.
 */
public class DataServiceExample {
    @Test
    public void run() {
        String text = System.getProperty("text");
        // Scanning the com.letv.ci package registers DataService, and try-with-resources closes
        // the context afterwards.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.letv.ci")) {
            System.out.println(context.getBean(DataService.class).isNotEmpty(text));
        }
    }
}
