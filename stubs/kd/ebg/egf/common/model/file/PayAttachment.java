/*
 * Stand-in for the gateway framework's attachment of a payment detail.
 */
package kd.ebg.egf.common.model.file;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class PayAttachment {
    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    private String bankBatchSeqID;
    private String bankDetailSeqID;
    private String downloadUrl;
    private String filePath;
    private String fileName;
    private int status;
    private String statusName;
    private String statusMsg;
    private Integer enable;
    private String queryImplClassName;
    private LocalDateTime insertTime;
    private LocalDateTime updateTime;
    private String reversed1;
}
