/*
 * The bank's answer for a package of payable-note details.
 */
package kd.ebg.note.business.notePayable.bank;

import java.util.List;

import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.note.common.model.NotePayableInfo;

import lombok.Data;

@Data
public class EBBankNotePayableResponse {
    private BankHeader header;
    private List<NotePayableInfo> notePayableInfos;
    private String bankBatchSeqID;
}
