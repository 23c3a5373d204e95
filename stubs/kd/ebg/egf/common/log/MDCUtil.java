/*
 * Stand-in for the gateway framework's logging context helper, over slf4j's MDC.
 */
package kd.ebg.egf.common.log;

import kd.ebg.egf.common.context.EBContext;

import org.slf4j.MDC;

public class MDCUtil {

    public static void clearBussinessMDC() {
        MDC.clear();
    }

    public static void initMDC() {
        initMDC(EBContext.getContext());
    }

    public static void initMDC(EBContext context) {
        if (context != null) {
            MDC.put("customID", context.getCustomID());
            MDC.put("bizName", context.getBizName());
            MDC.put("requestSeqID", context.getRequestSeqID());
        }
    }
}
