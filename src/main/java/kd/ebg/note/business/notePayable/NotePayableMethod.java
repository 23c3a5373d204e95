/*
 * Accepts a batch of payable-note payment requests, validates it, stores its records and any
 * attachment files, and hands the records to asynchronous processing. executeClientRequest drives
 * the whole path: structural checks, a batch-number uniqueness check and a check that no detail's
 * business number is already stored, done or in transit come first, then
 * conversion, pre-treatment, grouping into packages, attachment saving and insertion. The packages
 * are dispatched asynchronously, and the response is built from the same converted records.
 * handlePayAttachment runs before insertion, so each record already carries its serialized
 * file-list tag when insertPay receives it.
 */
package kd.ebg.note.business.notePayable;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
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
import kd.ebg.note.business.notePayable.util.NotePayableCheck;
import kd.ebg.note.business.notePayable.util.NotePayableConvert;
import kd.ebg.note.business.notePayable.util.NotePayableUtil;
import kd.ebg.note.business.util.AccessUtils;
import kd.ebg.note.common.entity.biz.file.FileList;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableRequest;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableResponse;
import kd.ebg.note.common.entity.biz.status.AttachmentState;
import kd.ebg.note.common.framework.services.NotePayableInfoService;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.utils.SpringContextUtil;

import org.slf4j.MDC;

public class NotePayableMethod implements EBServiceMethod<NotePayableRequest, NotePayableResponse> {

    EBGLogger logger = EBGLogger.getInstance().getLogger(NotePayableMethod.class);


    /**
     * Any failure during validation, including a duplicate batch or business number, is rethrown as a
     * pre-check exception. Nothing has been converted or stored at that point.
     */
    @Override
    public NotePayableResponse executeClientRequest(NotePayableRequest request, EBContext context) {
        AccessUtils.checkQueryAllowed(context);
        MDCUtil.clearBussinessMDC();
        MDCUtil.initMDC();
        // Tags the logging context for this request after the business MDC values are reset and
        // re-initialised.
        MDC.put("bussiness_type","bussiness_process");
        try {
            logger.info("数据校验开始");
            checkStructure(request);
            String batchSeqID = request.getBody().getBatchSeqId();
            logger.info("访问数据库");
            checkBatchSeqIDUnique(batchSeqID);
            NotePayableCheck.checkBizNO(request);
            logger.info("数据校验完成");
        } catch (Exception e) {
            logger.info("error： " + e.getMessage());
            throw EBExceiptionUtil.preCheckException(e.getMessage(), e);
        }
        // Validation has passed at this point, so the request body and its details list are
        // non-null.
        List<NotePayableInfo> notePayableInfos = NotePayableConvert.convertPay(request);
        logger.info("预处理数据");
        NotePayableUtil.preTreatment(notePayableInfos);
        // Records are grouped into a set of lists, the packages later sent asynchronously.
        // reloadData may return a different set, which replaces the original.
        Set<List<NotePayableInfo>> set = NotePayableConvert.packagePay(notePayableInfos);
        set = NotePayableUtil.reloadData(set);
        logger.info("插入数据");
        // Must run before insertPay because it sets the file-list tag on the records being
        // inserted.
        handlePayAttachment(notePayableInfos);
        NotePayableUtil.insertPay(notePayableInfos);
        logger.info("插入数据结束");
        // Dispatched after insertion so the stored records exist before asynchronous work on them
        // starts. The response is returned without waiting for it.
        NotePayableUtil.async(set, request, context.getAcnt());
        return NotePayableConvert.convertToResponse(notePayableInfos, request);
    }

    /**
     * Preconditions.checkArgument throws IllegalArgumentException on the first missing part:
     * request, then header, then body, then the details list.
     */
    private void checkStructure(NotePayableRequest request) {
        Preconditions.checkArgument(Objects.nonNull(request),
                ResManager.loadKDString("请求对象不能为空。","NotePayableMethod_0","ebg-note-business",new Object[0]));
        if (request != null) {
            Preconditions.checkArgument(Objects.nonNull(request.getHeader()),
                    ResManager.loadKDString("请求头不能为空。","NotePayableMethod_1","ebg-note-business",new Object[0]));
            Preconditions.checkArgument(Objects.nonNull(request.getBody()),
                    ResManager.loadKDString("请求 body 不能为空。","NotePayableMethod_2","ebg-note-business",new Object[0]));
            // 应付汇票明细
            Preconditions.checkArgument(Objects.nonNull(request.getBody().getDetails()),
                    ResManager.loadKDString("应付票据明细不能为空。","NotePayableMethod_3","ebg-note-business",new Object[0]));
        }
    }

    public boolean needCheckAccNo() {
        return true;
    }

    public String bizName() {
        return "notePayable";
    }

    /**
     * A blank batch number fails the argument check. A number already present in storage fails
     * checkState, so each batch can be submitted only once.
     */
    private void checkBatchSeqIDUnique(String batchSeqID) {
        Preconditions.checkArgument(StrUtil.isNotBlank(batchSeqID),ResManager.loadKDString("批次号不能为空。","NotePayableMethod_4","ebg-note-business",new Object[0]));
        Preconditions.checkState(!NotePayableInfoService.getInstance().batchSeqIDExist(batchSeqID),ResManager.loadKDString("batchSeqID 已经存在。","NotePayableMethod_5","ebg-note-business",new Object[0]));
    }

    /**
     * For every record with a non-empty file list, builds one attachment row per entry and saves
     * those rows in one call per record. Records with a null or empty list are skipped untouched.
     */
    private void handlePayAttachment(List<NotePayableInfo> notePayableInfos){
        for (int i = 0; i < notePayableInfos.size(); i++) {
            List<PayAttachment> attachments = new ArrayList<>(notePayableInfos.size());
            NotePayableInfo paymentInfo = notePayableInfos.get(i);
            if(paymentInfo.getFileList()==null || paymentInfo.getFileList().isEmpty()){
                continue;
            }
            // The full list, including entries flagged as not being files, is serialized into the
            // record's tag.
            String fileJson = JsonUtil.toJson(paymentInfo.getFileList());
            paymentInfo.setFileListTag(fileJson);
            List<FileList> fileLists = paymentInfo.getFileList();
            for(FileList fileList: fileLists){
                // Entries whose isFile flag is "0" produce no attachment row.
                if("0".equals(fileList.getIsFile())){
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
                    // The URL is stored in decoded form. If decoding throws, it stays an empty
                    // string.
                    fileUrl = URLDecoder.decode(fileList.getFileUrl(),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                payAttachment.setDownloadUrl(fileUrl);
                // The path is whatever follows the last "path=/", or the whole URL without one. For
                // example, "...?path=/a/b/c.pdf" gives path "a/b/c.pdf", and the next line gives
                // file name "c.pdf".
                int pathIndex = fileUrl.lastIndexOf("path=/");
                String path = pathIndex < 0 ? fileUrl : fileUrl.substring(pathIndex+6);
                payAttachment.setFilePath(path);
                payAttachment.setFileName(path.substring(path.lastIndexOf("/")+1));
                // New attachments start in the INITIAL state, with its id, English name and
                // Chinese name filled in.
                payAttachment.setStatus(AttachmentState.INITIAL.getId());
                payAttachment.setStatusName(AttachmentState.INITIAL.getEnName());
                payAttachment.setStatusMsg(AttachmentState.INITIAL.getCnName());
                payAttachment.setEnable(1);
                payAttachment.setQueryImplClassName("");
                payAttachment.setInsertTime(LocalDateTime.now());
                payAttachment.setUpdateTime(LocalDateTime.now());
                // The file type is kept in the reversed1 field.
                payAttachment.setReversed1(fileList.getFileType());
                attachments.add(payAttachment);
            }
            // Records whose entries were all flagged "0" produce an empty list and make no save
            // call.
            if(attachments.size()>0){
                PayAttachmentService attachmentService = SpringContextUtil.getBean(PayAttachmentService.class);
                attachmentService.saveAttachments(attachments);
            }
        }
    }
}
