/*
 * A package of receivable-note details sent to the bank or queried from it.
 */
package kd.ebg.note.business.noteReceivable.bank;

import java.math.BigDecimal;
import java.util.List;

import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.note.common.model.NoteReceivableInfo;

import lombok.Data;

@Data
public class BankNoteReceivableRequest {
    private BankHeader header;
    private String bankBatchSeqID;
    private List<NoteReceivableInfo> noteReceivableInfos;
    private BigDecimal totalAmount;
    private Integer totalCount;
    private String reserved1;
}
