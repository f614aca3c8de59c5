/*
 * Spring service that answers the emptiness check by delegating to Commons Lang.
 */
package com.letv.ci.service.impl;

import com.letv.ci.service.DataService;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DataServiceImpl implements DataService {
    @Override
    public boolean isNotEmpty(String data) {
        // Null and zero-length strings give false; whitespace-only strings such as " " give true.
        return StringUtils.isNotEmpty(data);
    }
}
