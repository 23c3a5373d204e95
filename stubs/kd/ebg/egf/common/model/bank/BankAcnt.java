/*
 * Stand-in for the gateway framework's bank account of a customer.
 */
package kd.ebg.egf.common.model.bank;

import lombok.Data;

@Data
public class BankAcnt {
    private String accNo;
    private String customID;
    private String currency;
    private String bankVersionID;
    private String bankLoginId;
}
