/*
 * One detail of a receivable-note request.
 */
package kd.ebg.note.common.entity.biz.notereceivable;

import java.math.BigDecimal;
import java.util.List;

import kd.ebg.note.common.entity.biz.file.FileList;

import lombok.Getter;
import lombok.Setter;

/**
 * NotePayableDetail extends this, so a field added here also appears in payable-note details.
 */
@Getter
@Setter
public class NoteReceivableDetail {
    private String detailSeqId;
    /**
     * BigDecimal keeps the scale sent, e.g. 100.00.
     */
    private BigDecimal amount;
    private String drawerAccNo;
    private String drawerBankName;
    private List<FileList> fileList;
}
