/*
 * Stand-in for the gateway framework's hold on a bank login's front-end processor.
 */
package kd.ebg.egf.common.framework.lock;

import java.util.concurrent.Semaphore;

public class FEPAccess {
    private final Semaphore slot;

    FEPAccess(Semaphore slot) {
        this.slot = slot;
    }

    void release() {
        slot.release();
    }
}
