/*
 * Stand-in for the gateway framework's request context: what one request or task runs with, and
 * the context current on this thread.
 */
package kd.ebg.egf.common.context;

import kd.ebg.egf.common.model.bank.BankAcnt;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.Setter;

@Data
public class EBContext {
    private static final ThreadLocal<EBContext> CURRENT = new ThreadLocal<>();

    private long createTime;
    private String customID;
    private String requestSeqID;
    private String bizName;
    private String subBizName;
    private String bankVersionID;
    private String bizSeqID;
    private String bankLoginID;
    private String logRequestSeqID;
    private String logBizSeqID;
    private String loggerBatchNo;
    private String loggerDetailNo;
    private String loggerBankNo;
    /**
     * Set by setBankAcnt.
     */
    @Setter(AccessLevel.NONE)
    private BankAcnt acnt;
    /**
     * Recorded by a bank implementation when sending failed after the request had left.
     */
    private Throwable throwableAfterSend;

    @Builder
    private EBContext(long createTime, String customID, String requestSeqID, String bizName, String subBizName,
                      String bankVersionID, String bizSeqID, String bankLoginID, String logRequestSeqID,
                      String logBizSeqID, String loggerBatchNo, String loggerDetailNo, String loggerBankNo) {
        this.createTime = createTime;
        this.customID = customID;
        this.requestSeqID = requestSeqID;
        this.bizName = bizName;
        this.subBizName = subBizName;
        this.bankVersionID = bankVersionID;
        this.bizSeqID = bizSeqID;
        this.bankLoginID = bankLoginID;
        this.logRequestSeqID = logRequestSeqID;
        this.logBizSeqID = logBizSeqID;
        this.loggerBatchNo = loggerBatchNo;
        this.loggerDetailNo = loggerDetailNo;
        this.loggerBankNo = loggerBankNo;
    }

    public void setBankAcnt(BankAcnt acnt) {
        this.acnt = acnt;
    }

    public static EBContext getContext() {
        return CURRENT.get();
    }

    public static void setContext(EBContext context) {
        CURRENT.set(context);
    }

    /**
     * Clears the current context's after-send error before a bank call.
     */
    public static void initParameter() {
        getContext().setThrowableAfterSend(null);
    }
}
