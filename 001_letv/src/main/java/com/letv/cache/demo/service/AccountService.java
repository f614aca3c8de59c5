/*
 * Contract for looking up an Account by name, updating one, and reloading.
 */
package com.letv.cache.demo.service;

import com.letv.cache.demo.domain.Account;

public interface AccountService {
    Account getAccountByName(String accountName);
    void updateAccount(Account account);
    void reload();
}
