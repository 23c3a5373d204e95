/*
 * Shared setup and helpers for the note tests. A static block points the host at an in-memory H2
 * database and starts it once per JVM, before any subclass runs. Builders make the four request
 * kinds for customer C001, each with a fresh header; execute runs a service method, and the sent
 * helpers submit a batch and wait until every detail is SUBMITED. Reads go straight to the info
 * services, and await polls them, since sending and syncing run on other threads.
 */
package kd.ebg.note;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBHeader;
import kd.ebg.egf.common.entity.base.EBRequest;
import kd.ebg.egf.common.example.EBGExample;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.biz.EBServiceMethod;
import kd.ebg.egf.common.framework.spring.HostContext;
import kd.ebg.note.business.notePayable.NotePayableMethod;
import kd.ebg.note.business.noteReceivable.NoteReceivableMethod;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableDetail;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableRequest;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableDetail;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableRequest;
import kd.ebg.note.common.entity.biz.querynotepayable.QueryNotePayableRequest;
import kd.ebg.note.common.entity.biz.querynotereceivable.QueryNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.services.NotePayableInfoService;
import kd.ebg.note.common.framework.services.NoteReceivableInfoService;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.junit.jupiter.api.function.Executable;

/**
 * Runs the service methods as the example does: the host context on an in-memory database, the
 * stand-in bank, customer C001 with its account.
 */
public abstract class NoteTestSupport {
    /**
     * Used both as the header account and as every detail's drawer account.
     */
    protected static final String ACC_NO = "6222000011112222";
    /**
     * One counter for batch ids and request sequence ids, so none repeats within a run.
     */
    private static final AtomicInteger BATCH = new AtomicInteger();

    static {
        // Set before start; DB_CLOSE_DELAY=-1 keeps the H2 database, and what tests wrote, until
        // the JVM ends, even when no connection is open.
        System.setProperty("ebg.db.url", "jdbc:h2:mem:note;DB_CLOSE_DELAY=-1");
        HostContext.start();
    }

    protected static String newBatch() {
        // nanoTime alone could repeat between fast calls; the counter suffix, e.g. B81234567890-3,
        // keeps each id distinct.
        return "B" + System.nanoTime() + "-" + BATCH.incrementAndGet();
    }

    protected static <Q extends EBRequest> Q withHeader(Q request, String subBizType) {
        EBHeader header = new EBHeader();
        header.setCustomId("C001");
        header.setAccNo(ACC_NO);
        header.setSubBizType(subBizType);
        // Each request gets its own sequence id from the shared counter, e.g. REQ-4.
        header.setRequestSeqID("REQ-" + BATCH.incrementAndGet());
        request.setHeader(header);
        return request;
    }

    /**
     * A remit_register batch with one detail per business number.
     */
    protected static NotePayableRequest payable(String batch, String... bizNos) {
        List<NotePayableDetail> details = new ArrayList<>();
        for (String bizNo : bizNos) {
            NotePayableDetail detail = new NotePayableDetail();
            // Detail ids follow position, batch-0 then batch-1; size is read before the add, so it
            // is this detail's index.
            detail.setDetailSeqId(batch + "-" + details.size());
            // Each detail carries its own business number; one already stored for a sent batch
            // makes the submit fail, as NoteJobsTest shows.
            detail.setDetailBizNo(bizNo);
            detail.setAmount(new BigDecimal("100.00"));
            detail.setDrawerAccNo(ACC_NO);
            detail.setDrawerBankName("Stub Bank");
            details.add(detail);
        }
        NotePayableRequest request = withHeader(new NotePayableRequest(), "remit_register");
        request.setBody(new NotePayableRequest.Body());
        request.getBody().setBatchSeqId(batch);
        request.getBody().setDetails(details);
        return request;
    }

    protected static NoteReceivableRequest receivable(String batch, String subBizType, int count) {
        List<NoteReceivableDetail> details = new ArrayList<>();
        // count details of 50.00 each, ids batch-0 to batch-(count-1), with no business number.
        for (int i = 0; i < count; i++) {
            NoteReceivableDetail detail = new NoteReceivableDetail();
            detail.setDetailSeqId(batch + "-" + i);
            detail.setAmount(new BigDecimal("50.00"));
            detail.setDrawerAccNo(ACC_NO);
            detail.setDrawerBankName("Stub Bank");
            details.add(detail);
        }
        NoteReceivableRequest request = withHeader(new NoteReceivableRequest(), subBizType);
        request.setBody(new NoteReceivableRequest.Body());
        request.getBody().setBatchSeqId(batch);
        request.getBody().setDetails(details);
        return request;
    }

    protected static QueryNotePayableRequest queryPayable(String batch, String reserved1) {
        // A query needs no sub business type, so the header gets null.
        QueryNotePayableRequest request = withHeader(new QueryNotePayableRequest(), null);
        request.setBody(new QueryNotePayableRequest.Body());
        request.getBody().setBatchSeqId(batch);
        // null asks for a plain query; other values are the reserved1 modes of the request class.
        request.getBody().setReserved1(reserved1);
        return request;
    }

    protected static QueryNoteReceivableRequest queryReceivable(String batch, String reserved1) {
        QueryNoteReceivableRequest request = withHeader(new QueryNoteReceivableRequest(), null);
        request.setBody(new QueryNoteReceivableRequest.Body());
        request.getBody().setBatchSeqId(batch);
        request.getBody().setReserved1(reserved1);
        return request;
    }

    protected static <Q extends EBRequest, R> R execute(EBServiceMethod<Q, R> method, Q request) {
        try {
            return EBGExample.execute(method, request);
        } catch (java.net.MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A payable batch submitted and sent to the bank (SUBMITED).
     */
    protected static String sentPayable(String... bizNos) {
        String batch = newBatch();
        execute(new NotePayableMethod(), payable(batch, bizNos));
        // Waits for the sending thread, up to the 10 seconds of await.
        await(() -> all(payables(batch), PaymentState.SUBMITED));
        return batch;
    }

    protected static String sentReceivable(int count) {
        String batch = newBatch();
        // Receivable batches are always sent as note_endorse here.
        execute(new NoteReceivableMethod(), receivable(batch, "note_endorse", count));
        await(() -> all(receivables(batch), PaymentState.SUBMITED));
        return batch;
    }

    protected static List<NotePayableInfo> payables(String batch) {
        return NotePayableInfoService.getInstance().selectByBatchSeqID(batch);
    }

    protected static List<NoteReceivableInfo> receivables(String batch) {
        return NoteReceivableInfoService.getInstance().selectByBatchSeqID(batch);
    }

    protected static boolean all(List<? extends NoteReceivableInfo> infos, PaymentState state) {
        // An empty list counts as not reached, so polling before the rows exist keeps waiting;
        // status unboxes for the == compare.
        return !infos.isEmpty() && infos.stream().allMatch(info -> info.getStatus() == state.getId());
    }

    protected static void await(BooleanSupplier condition) {
        // Checks every 20 ms for 10 seconds, about 500 checks before the assertion fails.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Both code and exact message must match; the exception is returned for further checks.
     */
    protected static EBServiceException assertFails(String code, String message, Executable executable) {
        EBServiceException e = assertThrows(EBServiceException.class, executable);
        assertEquals(code, e.getCode());
        assertEquals(message, e.getMessage());
        return e;
    }

    /**
     * The context that a bank query task of the customer's batch runs with.
     */
    protected static EBContext taskContext() {
        // Same customer C001 as the request headers, with the bank version and login the tasks run
        // under.
        return EBContext.builder().customID("C001").requestSeqID("TASK").bankVersionID("STUB_BANK").bankLoginID("STUB_LOGIN").build();
    }
}
