/*
 * Stand-in for the gateway framework's task: call() runs the business of doBiz().
 */
package kd.ebg.egf.common.framework.task;

import java.util.concurrent.Callable;

public abstract class AbstractTask implements Callable<Object> {

    @Override
    public Object call() {
        return doBiz();
    }

    public abstract Object doBiz();
}
