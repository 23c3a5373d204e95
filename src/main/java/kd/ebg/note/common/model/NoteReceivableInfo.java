/*
 * One stored receivable-note detail: its request, bank package and bank implementation, its
 * status and the bank's answer, and its sync bookkeeping. version is the optimistic lock that
 * every save checks and raises.
 */
package kd.ebg.note.common.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import kd.ebg.note.common.entity.biz.file.FileList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteReceivableInfo {
    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    private String bizType;
    private String subBizType;
    private String batchSeqId;
    private String detailSeqId;
    private String bankBatchSeqId;
    private String bankDetailSeqId;
    private Integer bankBatchCount;
    private BigDecimal amount;
    private BigDecimal totalAmount;
    private String drawerAccNo;
    private String drawerBankName;
    /**
     * Not stored; its JSON is kept in fileListTag.
     */
    private List<FileList> fileList;
    private String fileListTag;
    private String packageKey;
    private String implClassName;
    private String queryImplClassName;
    private Integer status;
    private String statusName;
    private String statusMsg;
    private String errorMsg;
    private String bankStatus;
    private String bankMsg;
    private LocalDateTime updateTime;
    private LocalDateTime lastSyncTime;
    private String lastSyncRequestSeq;
    private Integer syncCount;
    private LocalDateTime payFinishTime;
    private Integer version;
}
