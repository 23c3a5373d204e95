/*
 * Runs each of the four service methods end to end for one customer. A submit answers at once with
 * the stored details, then sending runs on another thread, so each test polls the stored records
 * until they reach the awaited state. A query answers from the stored states and its sync runs
 * afterwards the same way. A business number already stored makes a new payable batch fail its
 * pre-check before anything of it is stored.
 */
package kd.ebg.note;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import kd.ebg.note.business.notePayable.NotePayableMethod;
import kd.ebg.note.business.notePayable.QueryNotePayableMethod;
import kd.ebg.note.business.noteReceivable.NoteReceivableMethod;
import kd.ebg.note.business.noteReceivable.QueryNoteReceivableMethod;
import kd.ebg.note.common.entity.biz.NoteResponseDetail;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.services.NotePayableInfoService;

import org.junit.jupiter.api.Test;

class NoteJobsTest extends NoteTestSupport {

    @Test
    void submitPayableBatchSendsItToTheBank() {
        String batch = newBatch();
        List<NoteResponseDetail> details = execute(new NotePayableMethod(), payable(batch, batch + "-a", batch + "-b")).getDetails();
        assertEquals(2, details.size());
        // The answer is taken before sending, so it still shows PACKAGED though the stored details
        // move on to SUBMITED.
        assertEquals(PaymentState.PACKAGED.getId(), details.get(0).getStatus());
        await(() -> all(payables(batch), PaymentState.SUBMITED));
    }

    @Test
    void queryPayableBatchSyncsItFromTheBank() {
        String batch = sentPayable(newBatch());
        List<NoteResponseDetail> details = execute(new QueryNotePayableMethod(), queryPayable(batch, null)).getDetails();
        // Answered from the stored SUBMITED state; only the later sync brings SUCCESS.
        assertEquals(PaymentState.SUBMITED.getId(), details.get(0).getStatus());
        await(() -> all(payables(batch), PaymentState.SUCCESS));
    }

    @Test
    void submitReceivableBatchSendsItToTheBank() {
        String batch = newBatch();
        assertEquals(2, execute(new NoteReceivableMethod(), receivable(batch, "note_endorse", 2)).getDetails().size());
        await(() -> all(receivables(batch), PaymentState.SUBMITED));
    }

    @Test
    void queryReceivableBatchSyncsItFromTheBank() {
        String batch = sentReceivable(1);
        List<NoteResponseDetail> details = execute(new QueryNoteReceivableMethod(), queryReceivable(batch, null)).getDetails();
        assertEquals(PaymentState.SUBMITED.getId(), details.get(0).getStatus());
        await(() -> all(receivables(batch), PaymentState.SUCCESS));
    }

    @Test
    void payableDetailWithStoredBusinessNumberIsRefused() {
        String bizNo = newBatch();
        sentPayable(bizNo);
        String second = newBatch();
        // The second detail reuses bizNo, so the whole batch is refused, and batchSeqIDExist shows
        // not even its first detail was stored.
        assertFails("pre_check", "应付票据请求疑似重复被拦截，已存在完成或在途的业务号[" + bizNo + "]。",
                () -> execute(new NotePayableMethod(), payable(second, "other-" + bizNo, bizNo)));
        assertFalse(NotePayableInfoService.getInstance().batchSeqIDExist(second));
    }
}
