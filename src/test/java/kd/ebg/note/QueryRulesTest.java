/*
 * Checks how the query methods and bank query tasks decide whether to ask the bank: forceQuery,
 * the repeat guard, the sync interval, terminal and unsent states, a failing bank query, and the
 * version check on save. Fixtures send a real batch, wait until it is SUBMITED, then overwrite
 * stored fields through save. Task tests build a bank query request from the stored records and
 * call the task on the test thread, so results can be checked at once.
 */
package kd.ebg.note;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Consumer;

import kd.ebg.note.business.notePayable.BankQueryNotePayableTask;
import kd.ebg.note.business.notePayable.QueryNotePayableMethod;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.bank.EBBankNotePayableResponse;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.business.noteReceivable.QueryNoteReceivableMethod;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.bank.EBBankNoteReceivableResponse;
import kd.ebg.note.business.noteReceivable.util.BankQueryNoteReceivableTask;
import kd.ebg.note.business.noteReceivable.util.QueryNoteReceivableUtil;
import kd.ebg.note.business.util.CacheQueryPayStorage;
import kd.ebg.note.common.entity.biz.NoteResponseDetail;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.services.NotePayableInfoService;
import kd.ebg.note.common.framework.services.NoteReceivableInfoService;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.junit.jupiter.api.Test;

class QueryRulesTest extends NoteTestSupport {

    /**
     * Sends a one-detail payable batch, then forces the state and any change onto the stored
     * record; it reads after SUBMITED, so save checks the version just read.
     */
    private static String payableIn(PaymentState state, Consumer<NotePayableInfo> change) {
        String batch = sentPayable(newBatch());
        List<NotePayableInfo> infos = payables(batch);
        infos.forEach(info -> info.setStatus(state.getId()));
        infos.forEach(change);
        NotePayableInfoService.getInstance().save(infos);
        return batch;
    }

    /**
     * Same as payableIn for a one-detail note_endorse receivable batch.
     */
    private static String receivableIn(PaymentState state, Consumer<NoteReceivableInfo> change) {
        String batch = sentReceivable(1);
        List<NoteReceivableInfo> infos = receivables(batch);
        infos.forEach(info -> info.setStatus(state.getId()));
        infos.forEach(change);
        NoteReceivableInfoService.getInstance().save(infos);
        return batch;
    }

    private static EBBankNotePayableResponse queryPayableTask(String batch, String reserved1) {
        BankNotePayableRequest request = QueryNotePayableUtil.getQueryPayRequest(payables(batch));
        // The mode rides on the bank request, not on a client request.
        request.setReserved1(reserved1);
        // call() runs the task on this thread; it returns null where the task skips the batch,
        // else the bank response with the records.
        return (EBBankNotePayableResponse) new BankQueryNotePayableTask(request, taskContext()).call();
    }

    private static EBBankNoteReceivableResponse queryReceivableTask(String batch, String reserved1) {
        BankNoteReceivableRequest request = QueryNoteReceivableUtil.getQueryPayRequest(receivables(batch));
        request.setReserved1(reserved1);
        return (EBBankNoteReceivableResponse) new BankQueryNoteReceivableTask(request, taskContext()).call();
    }

    @Test
    void forceQueryAsksTheBankOnlyForUnknownDetails() {
        // Two details with distinct business numbers; only the second is set UNKNOWN.
        String payable = sentPayable(newBatch(), newBatch());
        List<NotePayableInfo> infos = payables(payable);
        infos.get(1).setStatus(PaymentState.UNKNOWN.getId());
        NotePayableInfoService.getInstance().save(infos);
        List<NoteResponseDetail> details = execute(new QueryNotePayableMethod(), queryPayable(payable, "forceQuery")).getDetails();
        // forceQuery asked the bank only for the UNKNOWN detail: the first stays SUBMITED, the
        // second is SUCCESS in the answer and already stored, with no await.
        assertEquals(PaymentState.SUBMITED.getId(), details.get(0).getStatus());
        assertEquals(PaymentState.SUCCESS.getId(), details.get(1).getStatus());
        assertEquals(PaymentState.SUCCESS.getId(), payables(payable).get(1).getStatus());

        // A single UNKNOWN receivable detail is likewise answered SUCCESS at once.
        String receivable = receivableIn(PaymentState.UNKNOWN, info -> { });
        details = execute(new QueryNoteReceivableMethod(), queryReceivable(receivable, "forceQuery")).getDetails();
        assertEquals(PaymentState.SUCCESS.getId(), details.get(0).getStatus());
    }

    @Test
    void secondQueryWithinTheMinuteStartsNoSyncButUnittestDoes() throws InterruptedException {
        String batch = sentPayable(newBatch());
        // The first plain query takes the batch's guard and syncs it to SUCCESS.
        execute(new QueryNotePayableMethod(), queryPayable(batch, null));
        await(() -> all(payables(batch), PaymentState.SUCCESS));
        List<NotePayableInfo> infos = payables(batch);
        infos.forEach(info -> {
            info.setStatus(PaymentState.SUBMITED.getId());
            // Cleared so the sync interval cannot be what holds back the next query; only the
            // guard can.
            info.setLastSyncTime(null);
        });
        NotePayableInfoService.getInstance().save(infos);
        execute(new QueryNotePayableMethod(), queryPayable(batch, null));
        // A sync that never starts can't be awaited, so the test waits a fixed 300 ms and checks
        // the state did not move.
        Thread.sleep(300);
        assertEquals(PaymentState.SUBMITED.getId(), payables(batch).get(0).getStatus());
        // unittest skips the guard, so this query syncs.
        execute(new QueryNotePayableMethod(), queryPayable(batch, "unittest"));
        await(() -> all(payables(batch), PaymentState.SUCCESS));
    }

    @Test
    void queryTasksSkipTerminalAndUnsentBatches() {
        String payable = payableIn(PaymentState.FAIL, info -> { });
        // A FAIL detail comes back as it is and syncCount stays 0, so the bank was not asked.
        assertEquals(PaymentState.FAIL.getId(), queryPayableTask(payable, null).getNotePayableInfos().get(0).getStatus());
        assertEquals(0, payables(payable).get(0).getSyncCount());
        // A PACKAGED batch was not sent, so the task returns null even under unittest.
        assertNull(queryPayableTask(payableIn(PaymentState.PACKAGED, info -> { }), "unittest"));

        String receivable = receivableIn(PaymentState.FAIL, info -> { });
        assertEquals(PaymentState.FAIL.getId(), queryReceivableTask(receivable, null).getNoteReceivableInfos().get(0).getStatus());
        assertEquals(0, receivables(receivable).get(0).getSyncCount());
        // INITIAL is skipped the same way.
        assertNull(queryReceivableTask(receivableIn(PaymentState.INITIAL, info -> { }), "unittest"));
    }

    @Test
    void queryTasksKeepTheIntervalUnlessUnittestOrForceQuery() {
        // A lastSyncTime of now puts the batch inside the sync interval.
        Consumer<NoteReceivableInfo> justSynced = info -> info.setLastSyncTime(LocalDateTime.now());
        String payable = payableIn(PaymentState.SUBMITED, justSynced::accept);
        // Inside the interval a plain task returns null; unittest then syncs the same batch.
        assertNull(queryPayableTask(payable, null));
        assertEquals(PaymentState.SUCCESS.getId(), queryPayableTask(payable, "unittest").getNotePayableInfos().get(0).getStatus());
        // forceQuery gets a fresh batch, as the first is already SUCCESS.
        assertEquals(PaymentState.SUCCESS.getId(), queryPayableTask(payableIn(PaymentState.SUBMITED, justSynced::accept), "forceQuery")
                .getNotePayableInfos().get(0).getStatus());

        String receivable = receivableIn(PaymentState.SUBMITED, justSynced);
        assertNull(queryReceivableTask(receivable, null));
        assertEquals(PaymentState.SUCCESS.getId(), queryReceivableTask(receivable, "unittest").getNoteReceivableInfos().get(0).getStatus());
        assertEquals(PaymentState.SUCCESS.getId(), queryReceivableTask(receivableIn(PaymentState.SUBMITED, justSynced), "forceQuery")
                .getNoteReceivableInfos().get(0).getStatus());
    }

    @Test
    void queryTaskThatFindsTheBatchSyncingLeavesTheOtherRunsGuardHeld() {
        String payable = payableIn(PaymentState.SUBMITED, info -> { });
        BankNotePayableRequest payRequest = QueryNotePayableUtil.getQueryPayRequest(payables(payable));
        // The guard key the task checks: customer id, bank batch id and the business suffix run
        // together with no separator.
        String payKey = payRequest.getHeader().getCustomerID() + payRequest.getBankBatchSeqID() + "queryNotePayable";
        String receivable = receivableIn(PaymentState.SUBMITED, info -> { });
        BankNoteReceivableRequest receiveRequest = QueryNoteReceivableUtil.getQueryPayRequest(receivables(receivable));
        String receiveKey = receiveRequest.getHeader().getCustomerID() + receiveRequest.getBankBatchSeqID() + "queryNoteReceivable";
        // Holding the keys first plays another run in progress.
        CacheQueryPayStorage.checkRepeatQuery(payKey);
        CacheQueryPayStorage.checkRepeatQuery(receiveKey);
        // Two rounds: a task that found the key held must leave it held, else the second round
        // would sync.
        for (int run = 0; run < 2; run++) {
            new BankQueryNotePayableTask(payRequest, taskContext()).call();
            new BankQueryNoteReceivableTask(receiveRequest, taskContext()).call();
        }
        // Neither task asked the bank in either round.
        assertEquals(0, payables(payable).get(0).getSyncCount());
        assertEquals(0, receivables(receivable).get(0).getSyncCount());
        // Released rather than left to expire after a minute.
        CacheQueryPayStorage.releaseKey(payKey);
        CacheQueryPayStorage.releaseKey(receiveKey);
    }

    @Test
    void queryTasksMarkUnknownWhenTheBankQueryFails() {
        // A query class name that names no class, so the bank query fails.
        String payable = payableIn(PaymentState.SUBMITED, info -> info.setQueryImplClassName("no.such.Query"));
        queryPayableTask(payable, null);
        // The failed query leaves the detail UNKNOWN rather than SUBMITED.
        assertEquals(PaymentState.UNKNOWN.getId(), payables(payable).get(0).getStatus());

        String receivable = receivableIn(PaymentState.SUBMITED, info -> info.setQueryImplClassName("no.such.Query"));
        queryReceivableTask(receivable, null);
        NoteReceivableInfo stored = receivables(receivable).get(0);
        assertEquals(PaymentState.UNKNOWN.getId(), stored.getStatus());
        // The failed attempt still counts as a sync.
        assertEquals(1, stored.getSyncCount());
    }

    @Test
    void saveRefusesARecordWhoseVersionIsStale() {
        String batch = sentReceivable(1);
        List<NoteReceivableInfo> first = receivables(batch);
        // Two reads of the same row carry the same version.
        List<NoteReceivableInfo> stale = receivables(batch);
        first.get(0).setBankMsg("first");
        // This save raises the stored version past the stale copy's.
        NoteReceivableInfoService.getInstance().save(first);
        stale.get(0).setBankMsg("stale");
        // The stale save matches no row and fails with the detail id batch-0 in the message.
        assertFails("service_error", "明细[" + batch + "-0]已被更新，保存失败。", () -> NoteReceivableInfoService.getInstance().save(stale));
        // The stale change never reached the row.
        assertEquals("first", receivables(batch).get(0).getBankMsg());
    }
}
