/*
 * Accepts a new batch of receivable-note details, validates it, stores it and starts asynchronous
 * bank processing before answering. executeClientRequest first checks access and resets the
 * logging MDC, then rejects malformed requests and batch IDs already on record. It then converts
 * the request into NoteReceivableInfo rows, pre-treats them, groups them into packages and reloads
 * those packages. Next it records file attachments, inserts the rows and hands the packages to the
 * async sender. The reply is built from the same rows, so it reflects their state at insert time
 * rather than any bank result.
 */
package kd.ebg.note.business.noteReceivable;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.biz.EBServiceMethod;
import kd.ebg.egf.common.framework.service.file.PayAttachmentService;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.log.MDCUtil;
import kd.ebg.egf.common.model.file.PayAttachment;
import kd.ebg.egf.common.utils.JsonUtil;
import kd.ebg.egf.common.utils.string.StrUtil;
import kd.ebg.note.business.noteReceivable.util.NoteReceivableConvert;
import kd.ebg.note.business.noteReceivable.util.NoteReceivableUtil;
import kd.ebg.note.business.util.AccessUtils;
import kd.ebg.note.common.entity.biz.file.FileList;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableRequest;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableResponse;
import kd.ebg.note.common.entity.biz.status.AttachmentState;
import kd.ebg.note.common.framework.services.NoteReceivableInfoService;
import kd.ebg.note.common.model.NoteReceivableInfo;
import kd.ebg.note.common.utils.SpringContextUtil;

import org.slf4j.MDC;

public class NoteReceivableMethod implements EBServiceMethod<NoteReceivableRequest, NoteReceivableResponse> {
    EBGLogger logger = EBGLogger.getInstance().getLogger(NoteReceivableMethod.class);

    @Override
    public NoteReceivableResponse executeClientRequest(NoteReceivableRequest noteReceivableRequest, EBContext ebContext)
            throws MalformedURLException {

        AccessUtils.checkQueryAllowed(ebContext);
        MDCUtil.clearBussinessMDC();
        MDCUtil.initMDC();
        MDC.put("bussiness_type", "bussiness_process");
        // Guava's checkArgument throws IllegalArgumentException for the structure and blank-ID
        // checks, which is wrapped as is; the duplicate-batch check uses checkState, so its
        // IllegalStateException falls to the second branch with its message.
        try {
            checkStructure(noteReceivableRequest);
            String batchSeqID = noteReceivableRequest.getBody().getBatchSeqId();
            //检查批次是否存在
            checkBatchSeqIDUnique(batchSeqID);
        } catch (IllegalArgumentException e) {
            logger.info("error： " + e.getMessage());
            throw EBExceiptionUtil.preCheckException(e);
        } catch (Exception e) {
            logger.info("error2： " + e.getMessage());
            throw EBExceiptionUtil.preCheckException(e.getMessage(), e);
        }

        // Everything after validation works on this one list, so changes made by later steps, such
        // as the file-list tag set in handlePayAttachment, are what insertPay stores.
        List<NoteReceivableInfo> noteReceivableInfos = NoteReceivableConvert.convertPay(noteReceivableRequest);

        //前置处理
        NoteReceivableUtil.preTreatment(noteReceivableInfos);

        //组包
        Set<List<NoteReceivableInfo>> set = NoteReceivableConvert.packagePay(noteReceivableInfos);

        //重新VO赋值
        set = NoteReceivableUtil.reloadData(set);
        //附件存储
        handlePayAttachment(noteReceivableInfos);
        //保存入库
        NoteReceivableUtil.insertPay(noteReceivableInfos);

        //异步查询返回处理结果
        NoteReceivableUtil.async(set, noteReceivableRequest, ebContext.getAcnt());
        return NoteReceivableConvert.convertToResponse(noteReceivableInfos, noteReceivableRequest);
    }

    /**
     * Checks the request, then its header, body and details list, in that order, so the first
     * missing part decides which localized message is thrown.
     */
    private void checkStructure(NoteReceivableRequest noteReceivableRequest) {
        Preconditions.checkArgument(Objects.nonNull(noteReceivableRequest),
                ResManager.loadKDString("请求对象不能为空。", "NoteReceivableMethod_0",
                        "ebg-note-business", new Object[0]));
        if (noteReceivableRequest != null) {
            Preconditions.checkArgument(Objects.nonNull(noteReceivableRequest.getHeader()),
                    ResManager.loadKDString("请求头不能为空。", "NoteReceivableMethod_1",
                            "ebg-note-business", new Object[0]));
            Preconditions.checkArgument(Objects.nonNull(noteReceivableRequest.getBody()),
                    ResManager.loadKDString("请求 body 不能为空。", "NoteReceivableMethod_2",
                            "ebg-note-business", new Object[0]));
            Preconditions.checkArgument(Objects.nonNull(noteReceivableRequest.getBody().getDetails()),
                    ResManager.loadKDString("应收票据明细不能为空。", "NoteReceivableMethod_3",
                            "ebg-note-business", new Object[0]));
        }

    }

    @Override
    public boolean needCheckAccNo() {
        return true;
    }

    @Override
    public String bizName() {
        return "noteReceivable";
    }

    /**
     * A blank ID fails as an illegal argument; an ID that NoteReceivableInfoService already knows
     * fails as an illegal state, so a batch can be submitted only once.
     */
    private void checkBatchSeqIDUnique(String batchSeqID) {
        Preconditions.checkArgument(StrUtil.isNotBlank(batchSeqID),
                ResManager.loadKDString("批次号不可为空。", "NoteReceivableMethod_4",
                        "ebg-note-business", new Object[0]));
        Preconditions.checkState(!NoteReceivableInfoService.getInstance().batchSeqIDExist(batchSeqID),
                ResManager.loadKDString("batchSeqID 已经存在。", "NoteReceivableMethod_5",
                        "ebg-note-business", new Object[0]));
    }

    /**
     * For each row with a non-empty file list, stores the list as JSON on the row and saves one
     * INITIAL-state PayAttachment per entry whose isFile is not "0". Rows are saved separately,
     * one saveAttachments call per row.
     */
    private void handlePayAttachment(List<NoteReceivableInfo> noteReceivableInfos) {
        for (int i = 0; i < noteReceivableInfos.size(); i++) {
            List<PayAttachment> attachments = new ArrayList<>(noteReceivableInfos.size());
            NoteReceivableInfo paymentInfo = noteReceivableInfos.get(i);
            if (paymentInfo.getFileList() == null || paymentInfo.getFileList().isEmpty()) {
                continue;
            }
            List<FileList> fileLists = paymentInfo.getFileList();
            // The whole list is serialized, including entries with isFile "0" that get no
            // attachment record.
            String fileJson = JsonUtil.toJson(paymentInfo.getFileList());
            paymentInfo.setFileListTag(fileJson);
            for (FileList fileList : fileLists) {
                if ("0".equals(fileList.getIsFile())) {
                    continue;
                }
                PayAttachment payAttachment = new PayAttachment();
                payAttachment.setCustomID(paymentInfo.getCustomID());
                payAttachment.setBankVersionID(paymentInfo.getBankVersionID());
                payAttachment.setBankLoginID(paymentInfo.getBankLoginID());
                payAttachment.setBankBatchSeqID(paymentInfo.getBankBatchSeqId());
                payAttachment.setBankDetailSeqID(paymentInfo.getBankDetailSeqId());

                String fileUrl = "";
                try {
                    // The stored URL is URL-encoded; decoding it first lets the "path=/" marker
                    // below be found.
                    fileUrl = URLDecoder.decode(fileList.getFileUrl(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // do nothing
                }
                payAttachment.setDownloadUrl(fileUrl);
                // Adding 6 skips the "path=/" marker itself, for example "x?path=/a/b/c.pdf" gives
                // the path "a/b/c.pdf" and then the file name "c.pdf". A URL without it is the path.
                int pathIndex = fileUrl.lastIndexOf("path=/");
                String path = pathIndex < 0 ? fileUrl : fileUrl.substring(pathIndex + 6);
                payAttachment.setFilePath(path);
                payAttachment.setFileName(path.substring(path.lastIndexOf("/") + 1));

                payAttachment.setStatus(AttachmentState.INITIAL.getId());
                payAttachment.setStatusName(AttachmentState.INITIAL.getEnName());
                payAttachment.setStatusMsg(AttachmentState.INITIAL.getCnName());

                payAttachment.setEnable(1);
                payAttachment.setQueryImplClassName("");
                payAttachment.setInsertTime(LocalDateTime.now());
                payAttachment.setUpdateTime(LocalDateTime.now());
                // The file type goes into the reserved field.
                payAttachment.setReversed1(fileList.getFileType());
                attachments.add(payAttachment);
            }
            // When every entry was marked "0", nothing is saved and the Spring bean is never
            // looked up.
            if (attachments.size() > 0) {
                PayAttachmentService attachmentService = SpringContextUtil.getBean(PayAttachmentService.class);
                attachmentService.saveAttachments(attachments);
            }
        }
    }
}
