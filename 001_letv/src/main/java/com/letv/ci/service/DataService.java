/*
 * Contract for checking whether a string holds any data.
 */
package com.letv.ci.service;

public interface DataService {
    boolean isNotEmpty(String data);
}
