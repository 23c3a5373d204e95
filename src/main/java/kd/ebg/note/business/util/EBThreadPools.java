/*
 * The pools that send note packages to the bank and sync their status: one pool per business,
 * customer and bank login. Idle threads end, so that a run can exit.
 */
package kd.ebg.note.business.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EBThreadPools {
    /**
     * Used as both core and maximum size; with the unbounded queue below, a pool never runs more
     * than 4 threads at once and queues every further task.
     */
    private static final int THREADS = 4;
    /**
     * One pool per key, made on first request; computeIfAbsent creates each key's pool once even
     * when callers race.
     */
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static ExecutorService getNotePayable(String customerId, String bankLoginId) {
        return pool("notePayable", customerId, bankLoginId);
    }

    public static ExecutorService getNoteReceivable(String customerId, String bankLoginId) {
        return pool("noteReceivable", customerId, bankLoginId);
    }

    public static ExecutorService getQueryNotePayable(String customerId, String bankLoginId) {
        return pool("queryNotePayable", customerId, bankLoginId);
    }

    public static ExecutorService getQueryNoteReceivable(String customerId, String bankLoginId) {
        return pool("queryNoteReceivable", customerId, bankLoginId);
    }

    private static ExecutorService pool(String bizName, String customerId, String bankLoginId) {
        // Key example: notePayable/C001/STUB_LOGIN; a null id joins in as the text null.
        return POOLS.computeIfAbsent(bizName + "/" + customerId + "/" + bankLoginId, key -> {
            ThreadPoolExecutor pool = new ThreadPoolExecutor(THREADS, THREADS, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            // Lets the core threads end after 2 seconds idle, so a pool with no work holds no
            // threads.
            pool.allowCoreThreadTimeOut(true);
            return pool;
        });
    }
}
