package com.letv.cache.demo.domain;

/**
 * An account, as AccountService looks it up and updates it.
 */
public class Account {
}
