/*
 * Stand-in for the gateway framework's header of a request to the bank.
 */
package kd.ebg.egf.common.framework.bank.info;

import kd.ebg.egf.common.model.bank.BankAcnt;

import lombok.Data;

@Data
public class BankHeader {
    private String customerID;
    private String bankCurrency;
    private String bankLoginID;
    private String bankVersionID;
    private String bizType;
    private String subBizType;
    private String bizSeqID;
    private String logBizSeqID;
    private String logRequestSeqID;
    private String requestSeqID;
    private BankAcnt acnt;
    private String clientName;
    private String clientVersion;
}
