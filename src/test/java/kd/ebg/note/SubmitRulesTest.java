/*
 * Exercises the submit rules of the payable and receivable note services: pre-checks on request
 * shape and batch numbers, attachment extraction from detail file lists, the business-number
 * duplicate check, receivable pre-treatment by sub-type, and how a failed send is recorded.
 * Requests come from the NoteTestSupport helpers and run either through a service method or
 * straight through the check and util classes. Several cases first send a request so its rows are
 * stored, and then expect a later call to see that batch or business number. Stored rows are read
 * back through the info services to check status and error text.
 */
package kd.ebg.note;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.service.file.PayAttachmentService;
import kd.ebg.egf.common.model.file.PayAttachment;
import kd.ebg.note.business.notePayable.NotePayableMethod;
import kd.ebg.note.business.notePayable.util.NotePayableCheck;
import kd.ebg.note.business.noteReceivable.NoteReceivableMethod;
import kd.ebg.note.business.noteReceivable.util.NoteReceivableConvert;
import kd.ebg.note.business.noteReceivable.util.NoteReceivableUtil;
import kd.ebg.note.common.entity.biz.file.FileList;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableRequest;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.services.NotePayableInfoService;
import kd.ebg.note.common.framework.services.NoteReceivableInfoService;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;
import kd.ebg.note.common.utils.SpringContextUtil;

import org.junit.jupiter.api.Test;

class SubmitRulesTest extends NoteTestSupport {

    @Test
    void payablePreChecksRefuseMalformedAndRepeatedBatches() {
        // Each malformed request starts as a valid one from the helper and has exactly one part
        // removed, so the expected message tells which pre-check fired.
        NotePayableRequest noBody = payable(newBatch(), "x");
        noBody.setBody(null);
        assertFails("pre_check", "请求 body 不能为空。", () -> execute(new NotePayableMethod(), noBody));
        NotePayableRequest noDetails = payable(newBatch(), "x");
        noDetails.getBody().setDetails(null);
        assertFails("pre_check", "应付票据明细不能为空。", () -> execute(new NotePayableMethod(), noDetails));
        // A batch number of one space is expected to get the same "batch number must not be empty"
        // message as a missing one.
        assertFails("pre_check", "批次号不能为空。", () -> execute(new NotePayableMethod(), payable(" ", "x")));
        // The batch is first stored by a successful send, then reused with a fresh business
        // number, so only the batch number collides.
        String batch = sentPayable(newBatch());
        assertFails("pre_check", "batchSeqID 已经存在。", () -> execute(new NotePayableMethod(), payable(batch, newBatch())));
    }

    @Test
    void receivablePreChecksRefuseMalformedAndRepeatedBatches() {
        NoteReceivableRequest noBody = receivable(newBatch(), "note_endorse", 1);
        noBody.setBody(null);
        assertFails("pre_check", "请求 body 不能为空。", () -> execute(new NoteReceivableMethod(), noBody));
        NoteReceivableRequest noDetails = receivable(newBatch(), "note_endorse", 1);
        noDetails.getBody().setDetails(null);
        assertFails("pre_check", "应收票据明细不能为空。", () -> execute(new NoteReceivableMethod(), noDetails));
        // The receivable wording of the empty batch number message differs slightly from the
        // payable one, and each assertion must match its own text exactly.
        assertFails("pre_check", "批次号不可为空。", () -> execute(new NoteReceivableMethod(), receivable("", "note_endorse", 1)));
        String batch = sentReceivable(1);
        assertFails("pre_check", "batchSeqID 已经存在。", () -> execute(new NoteReceivableMethod(), receivable(batch, "note_endorse", 1)));
    }

    @Test
    void attachmentTakesPathAndFileNameAfterPathMarkerAndSkipsNonFiles() {
        String batch = newBatch();
        NotePayableRequest request = payable(batch, newBatch(), newBatch());
        // The first entry is URL-encoded and marked as a file ("1"), and the second is plain and
        // marked "0", so only the first should be saved as an attachment.
        request.getBody().getDetails().get(0).setFileList(List.of(
                file("https%3A%2F%2Ffiles%2Fget%3Fpath%3D%2Fnotes%2F2026%2Fa.pdf", "1"), file("https://files/b.pdf", "0")));
        // This detail's only entry is marked "0", so it adds nothing to the saved attachments but
        // still shows in the detail's file-list tag.
        request.getBody().getDetails().get(1).setFileList(List.of(file("https://files/get?path=/c.pdf", "0")));
        execute(new NotePayableMethod(), request);

        List<NotePayableInfo> infos = payables(batch);
        // getSaved holds attachments from every request the service has seen, so only those whose
        // detail sequence id belongs to this batch are kept.
        List<PayAttachment> saved = SpringContextUtil.getBean(PayAttachmentService.class).getSaved().stream()
                .filter(attachment -> infos.stream().anyMatch(info -> info.getBankDetailSeqId().equals(attachment.getBankDetailSeqID())))
                .collect(Collectors.toList());
        assertEquals(1, saved.size());
        assertEquals("notes/2026/a.pdf", saved.get(0).getFilePath());
        assertEquals("a.pdf", saved.get(0).getFileName());
        // The entry's file type ends up in the attachment's reversed1 field.
        assertEquals("invoice", saved.get(0).getReversed1());
        assertTrue(infos.get(1).getFileListTag().contains("c.pdf"));
    }

    private static FileList file(String url, String isFile) {
        FileList file = new FileList();
        file.setFileUrl(url);
        file.setFileType("invoice");
        file.setIsFile(isFile);
        return file;
    }

    @Test
    void businessNumberCheckQueriesEveryGroupOfTwoHundredAndNamesEveryDuplicate() {
        String first = newBatch();
        String last = newBatch();
        sentPayable(first, last);
        String[] bizNos = IntStream.range(0, 201).mapToObj(i -> newBatch()).toArray(String[]::new);
        bizNos[0] = first;
        bizNos[200] = last;
        assertFails("duplicate", "应付票据请求疑似重复被拦截，已存在完成或在途的业务号[" + first + "," + last + "]。",
                () -> NotePayableCheck.checkBizNO(payable(newBatch(), bizNos)));
    }

    @Test
    void businessNumberOfFailedDetailOrOtherSubTypeDoesNotBlock() {
        String bizNo = newBatch();
        String batch = sentPayable(bizNo);
        NotePayableRequest otherSubType = payable(newBatch(), bizNo);
        // The same business number under another sub-type is expected to pass without an
        // exception.
        otherSubType.getHeader().setSubBizType("remit_accept");
        NotePayableCheck.checkBizNO(otherSubType);

        List<NotePayableInfo> infos = payables(batch);
        // Once the stored detail is marked FAIL and saved, its business number no longer counts as
        // completed or in transit, so the same number passes again.
        infos.get(0).setStatus(PaymentState.FAIL.getId());
        NotePayableInfoService.getInstance().save(infos);
        NotePayableCheck.checkBizNO(payable(newBatch(), bizNo));
    }

    @Test
    void receivablePretreatmentDispatchesBySubType() {
        // The current context is set first because preTreatment runs outside a service method,
        // which would otherwise build it.
        EBContext.setContext(taskContext());
        List<NoteReceivableInfo> discount = NoteReceivableConvert.convertPay(receivable(newBatch(), "note_discount", 1));
        NoteReceivableUtil.preTreatment(discount);
        // The package key is made of the sub-type and the account number, joined by a hyphen.
        assertEquals("note_discount-" + ACC_NO, discount.get(0).getPackageKey());
        assertEquals("kd.ebg.stubbank.StubQueryNoteReceivable", discount.get(0).getQueryImplClassName());

        // Sub-types with no bank implementation, or with batch endorsement that the bank does not
        // support, are expected to fail as service errors with these messages.
        assertFails("service_error", "未找到note_transfer业务的实现类型。", () -> NoteReceivableUtil.preTreatment(
                NoteReceivableConvert.convertPay(receivable(newBatch(), "note_transfer", 1))));
        assertFails("service_error", "当前【" + ACC_NO + "】所属【Stub Bank】暂不支持批量提交背书交易，请调整。",
                () -> NoteReceivableUtil.preTreatment(NoteReceivableConvert.convertPay(receivable(newBatch(), "note_endorse_batch", 1))));
    }

    @Test
    void sendMarksFailBeforeTheRequestLeftAndUnknownAfter() {
        List<NoteReceivableInfo> failed = receivables(sentReceivable(1));
        // An exception thrown by the send action means the request never left, so the detail is
        // expected to be stored as FAIL with that exception's message.
        NoteReceivableUtil.send(failed, taskContext(), NoteReceivableInfoService.getInstance(), () -> {
            throw new IllegalStateException("connection refused");
        });
        NoteReceivableInfo stored = receivables(failed.get(0).getBatchSeqId()).get(0);
        assertEquals(PaymentState.FAIL.getId(), stored.getStatus());
        assertEquals("connection refused", stored.getErrorMsg());

        List<NoteReceivableInfo> unknown = receivables(sentReceivable(1));
        // Here the action does not throw but records an error on the context as having happened
        // after sending, so the detail is expected to be UNKNOWN with some error text.
        NoteReceivableUtil.send(unknown, taskContext(), NoteReceivableInfoService.getInstance(),
                () -> EBContext.getContext().setThrowableAfterSend(new IOException("reset")));
        stored = receivables(unknown.get(0).getBatchSeqId()).get(0);
        assertEquals(PaymentState.UNKNOWN.getId(), stored.getStatus());
        assertNotNull(stored.getErrorMsg());
    }
}
