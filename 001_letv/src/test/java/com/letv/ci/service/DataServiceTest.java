/*
 * Checks, through a Spring context that scans the com.letv.ci package, that DataService treats
 * null and the empty string as empty and anything else as not empty.
 */
package com.letv.ci.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DataServiceTest {
    @Test
    public void scannedServiceTellsEmptyFromNonEmpty() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.letv.ci")) {
            DataService service = context.getBean(DataService.class);
            assertFalse(service.isNotEmpty(null));
            assertFalse(service.isNotEmpty(""));
            // A single space counts as not empty, so the check is on length and not on whitespace.
            assertTrue(service.isNotEmpty(" "));
            assertTrue(service.isNotEmpty("abc"));
        }
    }
}
