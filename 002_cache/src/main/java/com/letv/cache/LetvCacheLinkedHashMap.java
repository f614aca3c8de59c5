/*
 * Access-ordered map from keys to soft drawable references: each read moves an entry to the newest
 * end, and each insert may evict the least recently used entry.
 */
package com.letv.cache;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

final class LetvCacheLinkedHashMap extends LinkedHashMap<String, SoftReference<Drawable>> 
{
    private static final long serialVersionUID = 1L;

    public LetvCacheLinkedHashMap() 
    {
        super(LetvCacheTools.BasicParams.cachePoolNum, 1.0f, true);// 指定大小       
    }

    @Override
    protected synchronized boolean removeEldestEntry(Map.Entry<String, SoftReference<Drawable>> eldest) 
    {
        if (size() >= 30) 
        {
            Drawable drawable = eldest.getValue().get();
            if (drawable != null){
                drawable.setCallback(null);
            }
        }
        // After each new insert the eldest entry is evicted once size reaches cachePoolNum, so the
        // map settles at cachePoolNum minus one entries.
        if (size() >= LetvCacheTools.BasicParams.cachePoolNum) 
            return true; 
        else 
            return false; 
    }
}
