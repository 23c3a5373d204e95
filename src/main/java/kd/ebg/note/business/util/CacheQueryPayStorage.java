/*
 * Guards against repeated syncs: the first check of a key holds it and answers false; while it is
 * held, checks answer true. A key is held for one minute, the sync interval, or until released.
 */
package kd.ebg.note.business.util;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class CacheQueryPayStorage {
    private static final Cache<String, Boolean> KEYS = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * For a client's query of a batch.
     */
    public static boolean checkRepeat(String key) {
        return KEYS.asMap().putIfAbsent(key, Boolean.TRUE) != null;
    }

    /**
     * For a task's query of a bank batch.
     */
    public static boolean checkRepeatQuery(String key) {
        return checkRepeat(key);
    }

    public static void releaseKey(String key) {
        KEYS.invalidate(key);
    }
}
