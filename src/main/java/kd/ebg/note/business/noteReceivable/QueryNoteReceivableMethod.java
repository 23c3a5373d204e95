/*
 * Answers a status query for a receivable-note batch and may trigger a fresh bank query. The batch
 * rows are loaded by batchSeqId, and an unknown batch is rejected. With reserved1 "forceQuery",
 * rows not in UNKNOWN state are returned as stored, and the UNKNOWN rows are queried synchronously
 * through BankQueryNoteReceivableTask; their answers are merged into the reply. With "unittest",
 * every row is queued for async querying without the duplicate guard. Otherwise a cache keyed by
 * customer and batch allows one pending async query per batch, started only if some row is between
 * SUBMITED and UNKNOWN. In both non-forced paths the reply shows the stored rows as they were
 * loaded.
 */
package kd.ebg.note.business.noteReceivable;

import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.biz.EBServiceMethod;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.log.MDCUtil;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.egf.common.utils.string.StrUtil;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.bank.EBBankNoteReceivableResponse;
import kd.ebg.note.business.noteReceivable.util.BankQueryNoteReceivableTask;
import kd.ebg.note.business.noteReceivable.util.NoteReceivableConvert;
import kd.ebg.note.business.noteReceivable.util.QueryNoteReceivableUtil;
import kd.ebg.note.business.util.AccessUtils;
import kd.ebg.note.business.util.CacheQueryPayStorage;
import kd.ebg.note.common.entity.biz.querynotereceivable.QueryNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.querynotereceivable.QueryNoteReceivableResponse;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.services.NoteReceivableInfoService;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.slf4j.MDC;

public class QueryNoteReceivableMethod implements EBServiceMethod<QueryNoteReceivableRequest, QueryNoteReceivableResponse> {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryNoteReceivableMethod.class);
    @Override
    public QueryNoteReceivableResponse executeClientRequest(QueryNoteReceivableRequest queryNoteReceivableRequest, EBContext ebContext) throws MalformedURLException {
        AccessUtils.checkQueryAllowed(ebContext);
        MDCUtil.clearBussinessMDC();
        MDCUtil.initMDC();
        MDC.put("bussiness_type", "bussiness_process");
        // 依据批次号查询清单
        String batchSeqID = queryNoteReceivableRequest.getBody().getBatchSeqId();
        String reserved1 = queryNoteReceivableRequest.getBody().getReserved1();
        Preconditions.checkArgument(StrUtil.isNotBlank(batchSeqID),
                ResManager.loadKDString("请填写批次流水号。", "QueryNoteReceivableMethod_0",
                        "ebg-note-business", new Object[0]));
        List<NoteReceivableInfo> infos = NoteReceivableInfoService.getInstance().selectByBatchSeqID(batchSeqID);

        // An empty result means the batch ID was never submitted, so this fails with the
        // "unknown_batch" code before any bank work.
        if (infos.isEmpty()) {
            throw EBExceiptionUtil.preCheckException("unknown_batch", String.format(
                    ResManager.loadKDString("未找到该批次号：%s。", "QueryNoteReceivableMethod_3", "ebg-note-business",
                            new Object[0]), batchSeqID));
        }

        //强制重新同步查询：非“未知”状态的明细直接返回，“未知”状态的明细直接向银行发起同步查询
        String customId = queryNoteReceivableRequest.getHeader().getCustomId();
        // The repeat-check key concatenates customer and batch IDs, for example "C1" and "B9" give
        // "C1B9", so the same batch ID under another customer is tracked separately.
        String key = customId + batchSeqID; //批次流水
        if ("forceQuery".equals(reserved1)) {
            try {
                // This call removes every non-UNKNOWN row from infos, so the packages built next
                // contain only UNKNOWN rows.
                List<NoteReceivableInfo> result = this.getQueryNoteReceivableInfo(infos);
                Set<List<NoteReceivableInfo>> noteReceivableSet = QueryNoteReceivableUtil.setOfForceQueryPay(infos);
                for (List<NoteReceivableInfo> noteReceivableInfoList : noteReceivableSet) {
                    BankNoteReceivableRequest bankRequest = QueryNoteReceivableUtil.getQueryPayRequest(noteReceivableInfoList);
                    // call() runs the task on this thread, so the reply waits for the bank; when
                    // it returns null the stored rows of that package are reported unchanged.
                    EBBankNoteReceivableResponse response = (EBBankNoteReceivableResponse) new BankQueryNoteReceivableTask(bankRequest, ebContext).call();//同步查询，直接调银行接口
                    if (response != null) {
                        result.addAll(response.getNoteReceivableInfos());
                    } else {
                        result.addAll(noteReceivableInfoList);
                    }
                }
                return NoteReceivableConvert.convertToResponse(result, queryNoteReceivableRequest);
            } catch (Exception e) {
                logger.error("强制同步查询异常", e);
                // Any failure here, including one from a single package, discards the partly
                // merged result and is rethrown as a service exception.
                throw EBExceiptionUtil.serviceException(e);
            }
        }

        //单元测试，不判重,不用控制重复请求
        if ("unittest".equals(reserved1)) {
            Set<List<NoteReceivableInfo>> paymentInfoSet = QueryNoteReceivableUtil.setOfPay(infos);//组包
            QueryNoteReceivableUtil.async(paymentInfoSet, queryNoteReceivableRequest, ebContext.getAcnt(), reserved1);
        } else {
            /**
             * 防重
             * 同一批次不可以重复提交同步查询
             *  false,未重复，true判定为重复提交
             */
            if (!CacheQueryPayStorage.checkRepeat(key)) {
                //检查明细状态, 存在状态为已提交至未知之间的明细时才发起同步查询
                boolean isQueryPay = isNeedQuery(infos);
                if (isQueryPay) {
                    // This package builder is used here instead of setOfPay, unlike the unittest
                    // path above.
                    Set<List<NoteReceivableInfo>> paymentInfoSet = QueryNoteReceivableUtil.setOfPayWithoutSubmitting(infos); //组包
                    QueryNoteReceivableUtil.async(paymentInfoSet, queryNoteReceivableRequest, ebContext.getAcnt(), reserved1);
                }
            } else {
                logger.info("当前批次已经存在同步查询的请求，本次请求不生效");
            }
        }
        // The rows are returned as loaded, so results from the async query started above show up
        // only on a later call.
        return NoteReceivableConvert.convertToResponse(infos, queryNoteReceivableRequest);
    }

    /**
     * 判断订阅明细是否需要发起同步查询; 状态判断   已提交、处理中、未知
     */
    public boolean isNeedQuery(List<NoteReceivableInfo> infos) {
        if (CollectionUtil.isNotEmpty(infos)) {
            // The check is inclusive at both ends and compares numeric state IDs, so it relies on
            // SUBMITED through UNKNOWN being a contiguous ID range; an empty list returns false.
            return infos.stream().anyMatch(info -> info.getStatus() >= PaymentState.SUBMITED.getId()
                    && info.getStatus() <= PaymentState.UNKNOWN.getId());
        }
        return false;
    }


    @Override
    public boolean needCheckAccNo() {
        return true;
    }

    @Override
    public String bizName() {
        return "queryNoteReceivable";
    }


    /**
     * 强制同步查询仅对“未知”状态的明细数据发起查询
     * 1, 不属于“未知”状态的数据，从 infos 中移出并直接放入返回结果。
     * 2, 属于“未知”状态的数据保留在 infos 中，供后续同步查询。
     */
    public List<NoteReceivableInfo> getQueryNoteReceivableInfo(List<NoteReceivableInfo> infos) {
        // Used only by the forced path, this changes the caller's list in place through the
        // iterator, so the list passed in must support remove.
        List<NoteReceivableInfo> result = new ArrayList<>(16);
        Iterator<NoteReceivableInfo> infoIterator = infos.listIterator();
        while (infoIterator.hasNext()) {
            NoteReceivableInfo info = infoIterator.next();
            // Status is unboxed, so every row is expected to carry a status value.
            if (info.getStatus().intValue() != PaymentState.UNKNOWN.getId()) {
                logger.info("明细号["+info.getDetailSeqId() + "],不再进行强制同步查询");
                result.add(info);
                infoIterator.remove();
            }
        }
        return result;
    }
}
