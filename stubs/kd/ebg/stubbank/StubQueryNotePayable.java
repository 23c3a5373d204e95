/*
 * Stand-in bank's query of payable-note packages: SUCCESS for a note the bank holds, FAIL for one
 * it does not.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.bank.EBBankNotePayableResponse;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.common.entity.biz.status.PaymentState;

public class StubQueryNotePayable implements IQueryNotePayable {

    @Override
    public EBBankNotePayableResponse queryPay(BankNotePayableRequest request) {
        request.getNotePayableInfoList().forEach(info -> {
            if (StubBank.holds(info)) {
                QueryNotePayableUtil.setPaymentState(info, PaymentState.SUCCESS, "0000", "交易成功");
            } else {
                QueryNotePayableUtil.setPaymentState(info, PaymentState.FAIL, "银行无此票据", "9999", "银行无此票据");
            }
        });
        EBBankNotePayableResponse response = new EBBankNotePayableResponse();
        response.setHeader(request.getHeader());
        response.setNotePayableInfos(request.getNotePayableInfoList());
        response.setBankBatchSeqID(request.getBankBatchSeqID());
        return response;
    }
}
