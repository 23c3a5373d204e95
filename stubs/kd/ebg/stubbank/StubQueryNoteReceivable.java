/*
 * Stand-in bank's query of receivable-note packages: SUCCESS for a note the bank holds, FAIL for one
 * it does not.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.bank.EBBankNoteReceivableResponse;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.common.entity.biz.status.PaymentState;

public class StubQueryNoteReceivable implements IQueryNoteReceivable {

    @Override
    public EBBankNoteReceivableResponse queryPay(BankNoteReceivableRequest request) {
        request.getNoteReceivableInfos().forEach(info -> {
            if (StubBank.holds(info)) {
                QueryNotePayableUtil.setPaymentState(info, PaymentState.SUCCESS, "0000", "交易成功");
            } else {
                QueryNotePayableUtil.setPaymentState(info, PaymentState.FAIL, "银行无此票据", "9999", "银行无此票据");
            }
        });
        EBBankNoteReceivableResponse response = new EBBankNoteReceivableResponse();
        response.setHeader(request.getHeader());
        response.setNoteReceivableInfos(request.getNoteReceivableInfos());
        response.setBankBatchSeqID(request.getBankBatchSeqID());
        return response;
    }
}
