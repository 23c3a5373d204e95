/*
 * Stand-in for the gateway framework's client request header.
 */
package kd.ebg.egf.common.entity.base;

import lombok.Data;

@Data
public class EBHeader {
    private String customId;
    private String accNo;
    private String subBizType;
    private String extData;
    private String requestSeqID;
    private String logRequestSeqID;
    private String logBizSeqID;
}
