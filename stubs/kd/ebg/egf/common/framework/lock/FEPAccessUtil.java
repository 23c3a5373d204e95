/*
 * Stand-in for the gateway framework's front-end processor lock: one slot per bank version and
 * login; access waits while another holds it.
 */
package kd.ebg.egf.common.framework.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class FEPAccessUtil {
    private static final Map<String, Semaphore> SLOTS = new ConcurrentHashMap<>();

    public static FEPAccess access(String bankVersionID, String bankLoginID) {
        Semaphore slot = SLOTS.computeIfAbsent(bankVersionID + "/" + bankLoginID, key -> new Semaphore(1));
        slot.acquireUninterruptibly();
        return new FEPAccess(slot);
    }

    public static void release(FEPAccess access) {
        if (access != null) {
            access.release();
        }
    }
}
