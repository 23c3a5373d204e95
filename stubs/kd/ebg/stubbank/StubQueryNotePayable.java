/*
 * Stand-in bank's query of payable-note packages: SUCCESS for a note the bank holds, FAIL for one
 * it does not.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.bank.EBBankNotePayableResponse;

public class StubQueryNotePayable implements IQueryNotePayable {

    @Override
    public EBBankNotePayableResponse queryPay(BankNotePayableRequest request) {
        StubBank.answer(request.getNotePayableInfoList());
        EBBankNotePayableResponse response = new EBBankNotePayableResponse();
        response.setHeader(request.getHeader());
        response.setNotePayableInfos(request.getNotePayableInfoList());
        response.setBankBatchSeqID(request.getBankBatchSeqID());
        return response;
    }
}
