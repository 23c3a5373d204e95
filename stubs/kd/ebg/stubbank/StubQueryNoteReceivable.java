/*
 * Stand-in bank's query of receivable-note packages: SUCCESS for a note the bank holds, FAIL for one
 * it does not.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.bank.EBBankNoteReceivableResponse;

public class StubQueryNoteReceivable implements IQueryNoteReceivable {

    @Override
    public EBBankNoteReceivableResponse queryPay(BankNoteReceivableRequest request) {
        StubBank.answer(request.getNoteReceivableInfos());
        EBBankNoteReceivableResponse response = new EBBankNoteReceivableResponse();
        response.setHeader(request.getHeader());
        response.setNoteReceivableInfos(request.getNoteReceivableInfos());
        response.setBankBatchSeqID(request.getBankBatchSeqID());
        return response;
    }
}
