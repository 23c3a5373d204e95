/*
 * The bank's answer for a package of receivable-note details.
 */
package kd.ebg.note.business.noteReceivable.bank;

import java.util.List;

import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.note.common.model.NoteReceivableInfo;

import lombok.Data;

@Data
public class EBBankNoteReceivableResponse {
    private BankHeader header;
    private List<NoteReceivableInfo> noteReceivableInfos;
    private String bankBatchSeqID;
}
