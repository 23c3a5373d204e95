/*
 * A package of payable-note details sent to the bank or queried from it.
 */
package kd.ebg.note.business.notePayable.bank;

import java.math.BigDecimal;
import java.util.List;

import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.note.common.model.NotePayableInfo;

import lombok.Data;

@Data
public class BankNotePayableRequest {
    private BankHeader header;
    private String bankBatchSeqID;
    private List<NotePayableInfo> notePayableInfoList;
    private BigDecimal totalAmount;
    private Integer totalCount;
    private String reserved1;
}
