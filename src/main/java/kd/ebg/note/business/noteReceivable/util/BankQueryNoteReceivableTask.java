/*
 * Runs as a task that syncs the status of a receivable-note batch with the bank and saves the
 * result. Runs for the same customer and bank batch are guarded by a cache key. The task loads the
 * stored batch and skips terminal batches, unsent ones, and ones synced within the last minute.
 * Otherwise it looks up the bank's query class by bank version and class name and calls it while
 * holding FEP access. Sync metadata on the notes is updated on every path that reaches the save,
 * including failures. The outer finally always releases the cache key.
 */
package kd.ebg.note.business.noteReceivable.util;

import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.framework.task.AbstractTask;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.log.MDCUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.bank.EBBankNoteReceivableResponse;
import kd.ebg.note.business.util.CacheQueryPayStorage;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.frame.BankBundleManager;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.slf4j.MDC;

public class BankQueryNoteReceivableTask extends AbstractTask {

    EBGLogger logger = EBGLogger.getInstance().getLogger(BankQueryNoteReceivableTask.class);

    /**
     * Captured at construction and used only when doBiz runs.
     */
    private BankNoteReceivableRequest request;
    private EBContext context;

    /**
     * 两次同步最短时间间隔, 单位为分钟
     */
    private static final int QUERY_PAY_INTERVAL_MINUTES = 1;

    public BankQueryNoteReceivableTask(BankNoteReceivableRequest request, EBContext context) {
        this.request = request;
        this.context = context;
    }

    @Override
    public Object doBiz() {
        // Returns null when the batch is skipped or an error occurs, so callers must allow for a
        // null result.
        return submitQueryNoteReceivable(request, context);
    }


    /**
     * 交易的实现逻辑
     */
    public EBBankNoteReceivableResponse submitQueryNoteReceivable(BankNoteReceivableRequest request, EBContext context) {

        // Generated on every call but used only when the header lacks a business sequence ID.
        String bizSeqId = Sequence.gen18Sequence();
        //设置物理交易一个生成key为业务流水，让业务使用
        if (StringUtils.isEmpty(request.getHeader().getBizSeqID())) {
            request.getHeader().setBizSeqID(bizSeqId);
        }

        final String customId = request.getHeader().getCustomerID();// 企业id
        final String batchSeqID = request.getBankBatchSeqID();// 银行批次流水号
        // For example, customer "C1" and bank batch "B9" give "C1B9queryNoteReceivable"; null
        // parts concatenate as the text "null".
        final String key = customId + batchSeqID + "queryNoteReceivable";
        // Only the run that took the key releases it.
        boolean keyHeld = false;
        try {
            // While another run holds the key, the request's own notes are echoed back unchanged
            // and the bank is not contacted.
            if (CacheQueryPayStorage.checkRepeatQuery(key)) {
                logger.info("当前批次正在向银行发起同步，本次同步不生效");
                // 已在同步中，直接返回当前信息
                EBBankNoteReceivableResponse resp = new EBBankNoteReceivableResponse();
                resp.setHeader(request.getHeader());
                resp.setNoteReceivableInfos(request.getNoteReceivableInfos());
                resp.setBankBatchSeqID(request.getBankBatchSeqID());
                return resp;
            }

            keyHeld = true;
            context.setBizName("queryNoteReceivable");
            // MDC values are per thread, so they are cleared and rebuilt from this context so that
            // log lines do not carry fields from an earlier task.
            MDCUtil.clearBussinessMDC();
            MDCUtil.initMDC(context);
            MDC.put("bussiness_type", "bussiness_process");

            logger.infoIndex("应收票据同步开始处理");
            logger.info("应收票据同步开始处理");
            EBContext.setContext(context);

            // Reads the first note, so the request must carry at least one. An empty list throws,
            // which the outer catch turns into a null result.
            String paymentBatchSeqId = request.getNoteReceivableInfos().get(0).getBatchSeqId();

            // 根据payment_batch_seqID和bank_batch_seqID 查询出内部的批次信息
            List<NoteReceivableInfo> existedPayments = NoteReceivableQueryHelper.queryByBankBatch(paymentBatchSeqId,
                    batchSeqID);

            EBBankNoteReceivableResponse skipResp = NoteReceivableQueryHelper.checkTerminalAndSkip(request,
                    existedPayments, batchSeqID);
            if (skipResp != null) {
                return skipResp;
            }

            final String payVersionID;

            // 如果批次是已发送到银行（已提交），则可以查询支付状态
            PaymentState batchStatus = PaymentState.getEnumById(existedPayments.get(0).getStatus());
            if (PaymentState.PACKAGED == batchStatus || PaymentState.INITIAL == batchStatus) {
                logger.info("当前信息还未提交到银行，不允许从银行查询付款状态");
                return null;
            }

            // 判断 同步频率
            String reserved1 = request.getReserved1();
            // The values "unittest" or "forceQuery" bypass the interval check.
            if (!"unittest".equals(reserved1) && !"forceQuery".equals(reserved1)) {
                LocalDateTime lastQueryTime = existedPayments.get(0).getLastSyncTime();

                // With now at 10:05, a last sync at 10:04:30 is after 10:04, so the query is
                // skipped. A last sync at 10:03:59 lets it proceed, and a null time always
                // proceeds.
                if (Objects.nonNull(lastQueryTime) && LocalDateTime.now().plusMinutes(-QUERY_PAY_INTERVAL_MINUTES).isBefore(lastQueryTime)) {
                    logger.info(QUERY_PAY_INTERVAL_MINUTES + "分钟内已经从银行同步过了,本次不再从银行查询");
                    return null;
                }
            }

            List<NoteReceivableInfo> noteReceivableInfos = null;

            // 从银行同步取数据
            payVersionID = context.getBankVersionID();
            List<NoteReceivableInfo> paymentInfos = request.getNoteReceivableInfos();
            // The query class comes from the request's first note, as set during pretreatment, not
            // from the stored notes.
            String queryImplClassName = paymentInfos.get(0).getQueryImplClassName();
            // Stamped before sending, so these request notes are the fallback result if the bank
            // call fails or ends with an unknown outcome.
            QueryNotePayableUtil.setPaymentUpdateTimeAndStatus(paymentInfos, LocalDateTime.now());
            noteReceivableInfos = paymentInfos;

            FEPAccess access = null;
            try {
                IQueryNoteReceivable queryNoteReceivable = BankBundleManager.getInstance()
                        .getImplByClassName(payVersionID, IQueryNoteReceivable.class, queryImplClassName);
                EBContext.initParameter();// 缺省参数
                MDC.put("bussiness_type", "bussiness_bank");
                // Held per bank version and login and released in the finally block, even if
                // lookup fails before access is granted.
                access = FEPAccessUtil.access(payVersionID, context.getBankLoginID());
                EBBankNoteReceivableResponse resp = queryNoteReceivable.queryPay(request);
                // 如果发送后出现异常, 那么应更新为未知状态
                if (Objects.nonNull(EBContext.getContext().getThrowableAfterSend())) {
                    QueryNotePayableUtil.setPaymentState(request.getNoteReceivableInfos(), PaymentState.UNKNOWN,
                            ResManager.loadKDString("请求发送时异常，结果未知，请同步结果。", "BankQueryNoteReceivableTask_0", "ebg-note-business", new Object[0]), "", "");
                } else {
                    // checkState throws IllegalStateException on a null response or null note
                    // list. The catch below then marks the notes UNKNOWN.
                    Preconditions.checkState(Objects.nonNull(resp), ResManager.loadKDString("返回对象不能为空。", "BankQueryNoteReceivableTask_1", "ebg-note-business", new Object[0]));
                    if (resp != null) {
                        Preconditions.checkState(Objects.nonNull(resp.getNoteReceivableInfos()), ResManager.loadKDString("返回的 应付票据明细不能为空。", "BankQueryNoteReceivableTask_2", "ebg-note-business", new Object[0]));
                        noteReceivableInfos = resp.getNoteReceivableInfos();
                    }
                }
            } catch (Exception ex) {
                // After any failure, the request notes stay as the result with UNKNOWN status and
                // are still saved below.
                MDC.put("bussiness_type", "bussiness_process");
                QueryNotePayableUtil.setPaymentState(request.getNoteReceivableInfos(), PaymentState.UNKNOWN,
                        ResManager.loadKDString("请求发送时异常，结果未知，请同步结果。", "BankQueryNoteReceivableTask_0", "ebg-note-business", new Object[0]), "", "");
                logger.error("同步应付票据过程中出现异常", ex.getMessage());
                logger.error(EBExceiptionUtil.stackTraceString(ex.getStackTrace()));
            } finally {
                FEPAccessUtil.release(access);
                MDC.put("bussiness_type", "bussiness_process");
            }

            //回写内部并返回内部
            LocalDateTime timeStamp = LocalDateTime.now();
            if (request != null) {
                noteReceivableInfos.forEach(noteReceivableInfo -> {
                    // 时间戳
                    noteReceivableInfo.setLastSyncTime(timeStamp);
                    // 请求能跟银行日志匹配上的相关参数
                    noteReceivableInfo.setLastSyncRequestSeq(context.getRequestSeqID());
                    // 同步次数+1
                    int syncCount = Integer.parseInt((Objects.toString(noteReceivableInfo.getSyncCount(), "0")));
                    noteReceivableInfo.setSyncCount(syncCount + 1);
                    noteReceivableInfo.setUpdateTime(LocalDateTime.now());

                    // A finish time is recorded only for the terminal states SUCCESS and FAIL.
                    if (noteReceivableInfo.getStatus() == PaymentState.SUCCESS.getId() || noteReceivableInfo.getStatus() == PaymentState.FAIL.getId()) {
                        noteReceivableInfo.setPayFinishTime(LocalDateTime.now());
                    }

                });
            }
            // 回写到数据库
            List<NoteReceivableInfo> responseList = noteReceivableInfos != null ? noteReceivableInfos
                    : request.getNoteReceivableInfos();

            // Saves the notes and returns them with a refreshed version; the response carries this
            // saved list.
            noteReceivableInfos = NoteReceivableQueryHelper.refreshVersionAndSave(responseList,
                    paymentBatchSeqId, batchSeqID);

            EBBankNoteReceivableResponse resp = new EBBankNoteReceivableResponse();

            // 封装成为回包
            resp.setHeader(request.getHeader());
            resp.setNoteReceivableInfos(noteReceivableInfos);
            resp.setBankBatchSeqID(request.getBankBatchSeqID());

            return resp;
        } catch (Throwable e) {
            logger.error("BankQueryNoteReceivableTask error", e);
            return null;
        } finally {
            if (keyHeld) {
                CacheQueryPayStorage.releaseKey(key);
            }
        }
    }

}
