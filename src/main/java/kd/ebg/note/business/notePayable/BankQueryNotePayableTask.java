/*
 * Runs as a task that syncs the status of a payable-note batch with the bank and saves the result,
 * as BankQueryNoteReceivableTask does for receivable notes: guarded per customer and bank batch,
 * it skips terminal batches, unsent ones and ones synced within the last minute, calls the bank's
 * query under FEP access, marks the notes UNKNOWN when that fails, and saves them with the stored
 * version.
 */
package kd.ebg.note.business.notePayable;

import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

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
import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.bank.EBBankNotePayableResponse;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.business.util.CacheQueryPayStorage;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.frame.BankBundleManager;
import kd.ebg.note.common.framework.services.NotePayableInfoService;
import kd.ebg.note.common.model.NotePayableInfo;

import org.slf4j.MDC;

public class BankQueryNotePayableTask extends AbstractTask {

    /**
     * Shared by every call on this task object; it carries no state between calls.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(BankQueryNotePayableTask.class);

    private BankNotePayableRequest request;
    private EBContext context;

    /**
     * 两次同步最短时间间隔, 单位为分钟
     */
    private static final int QUERY_PAY_INTERVAL_MINUTES = 1;

    public BankQueryNotePayableTask(BankNotePayableRequest request, EBContext context) {
        this.request = request;
        this.context = context;
    }

    /**
     * Returns whatever submitQueryNotePayable returns, so the task's result is null whenever that
     * method skips the query or fails.
     */
    @Override
    public Object doBiz() {
        return submitQueryNotePayable(request, context);
    }

    /**
     * Null when the batch is not yet sent, was synced within the interval, or the sync failed.
     */
    public EBBankNotePayableResponse submitQueryNotePayable(BankNotePayableRequest request, EBContext context) {
        // The sequence is filled in before the key is built and the logging context is set, so
        // later steps and the bank call see a non-empty bizSeqID.
        if (StringUtils.isEmpty(request.getHeader().getBizSeqID())) {
            request.getHeader().setBizSeqID(Sequence.gen18Sequence());
        }
        final String customId = request.getHeader().getCustomerID();
        final String batchSeqID = request.getBankBatchSeqID();
        // The key joins customer, bank batch and a fixed suffix with no separator, for example
        // customer C1 and batch B2 give C1B2queryNotePayable.
        final String key = customId + batchSeqID + "queryNotePayable";
        // Only the run that took the key releases it.
        boolean keyHeld = false;
        try {
            if (CacheQueryPayStorage.checkRepeatQuery(key)) {
                logger.info("当前批次正在向银行发起同步，本次同步不生效");
                // The caller gets the request's own records back unchanged, with no database read
                // and no save.
                return response(request, request.getNotePayableInfoList());
            }
            keyHeld = true;
            context.setBizName("queryNotePayable");
            MDCUtil.clearBussinessMDC();
            MDCUtil.initMDC(context);
            MDC.put("bussiness_type", "bussiness_process");
            logger.infoIndex("应付票据同步开始处理");
            // The bank implementation and the throwableAfterSend check further down read this
            // thread-bound context, so it must be set before the bank call.
            EBContext.setContext(context);

            // The internal batch id comes from the first request record only; an empty list throws
            // here, the outer catch returns null and the key is still released.
            String paymentBatchSeqId = request.getNotePayableInfoList().get(0).getBatchSeqId();
            List<NotePayableInfo> existedPayments = queryByBankBatch(paymentBatchSeqId, batchSeqID);
            // allMatch is true on an empty list, so a bank batch with no stored records also
            // returns here, with an empty list; past this point existedPayments has at least one
            // record.
            if (existedPayments.stream().allMatch(info -> info.getStatus() == PaymentState.SUCCESS.getId()
                    || info.getStatus() == PaymentState.FAIL.getId())) {
                logger.info("银行批次号[{}]已全部处于终态，跳过本次同步查询", batchSeqID);
                return response(request, existedPayments);
            }
            // The batch state is taken from the first stored record alone.
            PaymentState batchStatus = PaymentState.getEnumById(existedPayments.get(0).getStatus());
            if (PaymentState.PACKAGED == batchStatus || PaymentState.INITIAL == batchStatus) {
                logger.info("当前信息还未提交到银行，不允许从银行查询付款状态");
                return null;
            }
            String reserved1 = request.getReserved1();
            // The values unittest and forceQuery in reserved1 bypass the interval check.
            if (!"unittest".equals(reserved1) && !"forceQuery".equals(reserved1)) {
                LocalDateTime lastQueryTime = existedPayments.get(0).getLastSyncTime();
                // This skips when the last sync is later than now minus one minute; for example, a
                // sync at 10:00:00 checked at 10:00:30 gives 09:59:30, which is before it, so the
                // query is skipped.
                if (Objects.nonNull(lastQueryTime) && LocalDateTime.now().plusMinutes(-QUERY_PAY_INTERVAL_MINUTES).isBefore(lastQueryTime)) {
                    logger.info(QUERY_PAY_INTERVAL_MINUTES + "分钟内已经从银行同步过了,本次不再从银行查询");
                    return null;
                }
            }

            String payVersionID = context.getBankVersionID();
            List<NotePayableInfo> paymentInfos = request.getNotePayableInfoList();
            String queryImplClassName = paymentInfos.get(0).getQueryImplClassName();
            // Only the list is new; the records in it are the request's own, so the update time
            // and status land on them.
            QueryNotePayableUtil.setPaymentUpdateTimeAndStatus(new ArrayList<>(paymentInfos), LocalDateTime.now());
            // This defaults to the request's records, so if the bank call fails, the records
            // marked UNKNOWN are the ones saved below.
            List<NotePayableInfo> notePayableInfos = paymentInfos;

            FEPAccess access = null;
            try {
                IQueryNotePayable queryNotePayable = BankBundleManager.getInstance()
                        .getImplByClassName(payVersionID, IQueryNotePayable.class, queryImplClassName);
                EBContext.initParameter();
                MDC.put("bussiness_type", "bussiness_bank");
                access = FEPAccessUtil.access(payVersionID, context.getBankLoginID());
                EBBankNotePayableResponse resp = queryNotePayable.queryPay(request);
                // 如果发送后出现异常, 那么应更新为未知状态
                if (Objects.nonNull(EBContext.getContext().getThrowableAfterSend())) {
                    setUnknown(paymentInfos);
                } else {
                    // A null response or a null detail list throws IllegalStateException, which
                    // the catch below turns into UNKNOWN, as for any other failure of the call.
                    Preconditions.checkState(Objects.nonNull(resp), ResManager.loadKDString("返回对象不能为空。", "BankQueryNotePayableTask_1", "ebg-note-business", new Object[0]));
                    Preconditions.checkState(Objects.nonNull(resp.getNotePayableInfos()), ResManager.loadKDString("返回的 应付票据明细不能为空。", "BankQueryNotePayableTask_2", "ebg-note-business", new Object[0]));
                    notePayableInfos = resp.getNotePayableInfos();
                }
            } catch (Exception ex) {
                MDC.put("bussiness_type", "bussiness_process");
                setUnknown(paymentInfos);
                logger.error("同步应付票据过程中出现异常", ex.getMessage());
                logger.error(EBExceiptionUtil.stackTraceString(ex.getStackTrace()));
            } finally {
                FEPAccessUtil.release(access);
                MDC.put("bussiness_type", "bussiness_process");
            }

            LocalDateTime timeStamp = LocalDateTime.now();
            notePayableInfos.forEach(info -> {
                info.setLastSyncTime(timeStamp);
                info.setLastSyncRequestSeq(context.getRequestSeqID());
                // A null count reads as "0", so the first sync stores 1, and a count of 2 becomes
                // 3.
                info.setSyncCount(Integer.parseInt(Objects.toString(info.getSyncCount(), "0")) + 1);
                info.setUpdateTime(LocalDateTime.now());
                // Only SUCCESS and FAIL records get a finish time, and each later sync of such a
                // record sets it again.
                if (info.getStatus() == PaymentState.SUCCESS.getId() || info.getStatus() == PaymentState.FAIL.getId()) {
                    info.setPayFinishTime(LocalDateTime.now());
                }
            });
            // 重新读取最新版本号，再保存（保证乐观锁生效）
            Map<String, NotePayableInfo> freshMap = queryByBankBatch(paymentBatchSeqId, batchSeqID).stream()
                    .collect(Collectors.toMap(NotePayableInfo::getDetailSeqId, info -> info, (a, b) -> a));
            notePayableInfos.stream().filter(info -> freshMap.containsKey(info.getDetailSeqId()))
                    .forEach(info -> info.setVersion(freshMap.get(info.getDetailSeqId()).getVersion()));
            NotePayableInfoService.getInstance().save(notePayableInfos);
            return response(request, notePayableInfos);
        } catch (Throwable e) {
            logger.error("BankQueryNotePayableTask error", e);
            return null;
        } finally {
            if (keyHeld) {
                CacheQueryPayStorage.releaseKey(key);
            }
        }
    }

    /**
     * This reads the whole internal batch and keeps the records of one bank batch, since an
     * internal batch can be split into several bank packages.
     */
    private List<NotePayableInfo> queryByBankBatch(String internalBatchSeqId, String bankBatchSeqId) {
        return NotePayableInfoService.getInstance().selectByBatchSeqID(internalBatchSeqId).stream()
                .filter(info -> bankBatchSeqId.equals(info.getBankBatchSeqId())).collect(Collectors.toList());
    }

    private void setUnknown(List<NotePayableInfo> infos) {
        QueryNotePayableUtil.setPaymentState(new ArrayList<>(infos), PaymentState.UNKNOWN,
                ResManager.loadKDString("请求发送时异常，结果未知，请同步结果。", "BankQueryNotePayableTask_0", "ebg-note-business", new Object[0]), "", "");
    }

    /**
     * The answer reuses the request's header and bank batch id and holds the given list itself.
     */
    private EBBankNotePayableResponse response(BankNotePayableRequest request, List<NotePayableInfo> infos) {
        EBBankNotePayableResponse resp = new EBBankNotePayableResponse();
        resp.setHeader(request.getHeader());
        resp.setNotePayableInfos(infos);
        resp.setBankBatchSeqID(request.getBankBatchSeqID());
        return resp;
    }
}
