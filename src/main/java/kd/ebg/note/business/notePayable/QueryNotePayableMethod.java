/*
 * Answers a status query for a previously submitted payable-note batch by loading its stored
 * records. It may also trigger a bank-side status sync first. In force-query mode, records still
 * in UNKNOWN state are queried from the bank synchronously and the bank results are merged into
 * the reply. Otherwise a sync is started asynchronously, but only if the customer-and-batch key is
 * not already being synced and some record is in a submitted-to-unknown status. The reply is then
 * built from the stored records as loaded.
 */
package kd.ebg.note.business.notePayable;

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
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.bank.EBBankNotePayableResponse;
import kd.ebg.note.business.notePayable.util.NotePayableConvert;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.business.util.AccessUtils;
import kd.ebg.note.business.util.CacheQueryPayStorage;
import kd.ebg.note.common.entity.biz.querynotepayable.QueryNotePayableRequest;
import kd.ebg.note.common.entity.biz.querynotepayable.QueryNotePayableResponse;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.services.NotePayableInfoService;
import kd.ebg.note.common.model.NotePayableInfo;

import org.slf4j.MDC;

public class QueryNotePayableMethod implements EBServiceMethod<QueryNotePayableRequest, QueryNotePayableResponse> {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryNotePayableMethod.class);

    /**
     * An unknown batch number raises a pre-check exception coded "unknown_batch". Any failure in
     * force-query mode is logged and rethrown as a service exception.
     */
    @Override
    public QueryNotePayableResponse executeClientRequest(QueryNotePayableRequest request, EBContext context) throws MalformedURLException {
        AccessUtils.checkQueryAllowed(context);
        MDCUtil.clearBussinessMDC();
        MDCUtil.initMDC();
        MDC.put("bussiness_type","bussiness_process");
        String batchSeqID = request.getBody().getBatchSeqId();
        String reserved1 = request.getBody().getReserved1();
        logger.info("应付票据同步批次号：" + batchSeqID);
        Preconditions.checkArgument(StrUtil.isNotBlank(batchSeqID), ResManager.loadKDString("批次流水号 不能为空。","QueryNotePayableMethod_0","ebg-note-business",new Object[0]));
        List<NotePayableInfo> infos = NotePayableInfoService.getInstance().selectByBatchSeqID(batchSeqID);
        if (infos.isEmpty()) {
            throw EBExceiptionUtil.preCheckException("unknown_batch", String.format(ResManager.loadKDString("查无此批次号: %s。","QueryNotePayableMethod_3","ebg-note-business",new Object[0]), batchSeqID));
        }
        String customId = request.getHeader().getCustomId();
        // Deduplication key for in-flight syncs, built by plain concatenation: customId "c1" with
        // batch "b9" gives "c1b9".
        String key = customId + batchSeqID;
        if ("forceQuery".equals(reserved1)) {
            try {
                // This call removes every non-UNKNOWN record from infos and returns those records.
                // Only UNKNOWN records remain in infos for the bank query below.
                List<NotePayableInfo> result = getQueryNotePayableInfo(infos);
                Set<List<NotePayableInfo>> notePayableSet = QueryNotePayableUtil.setOfForceQueryPay(infos);
                for (List<NotePayableInfo> notePayableInfoList : notePayableSet) {
                    BankNotePayableRequest bankRequest = QueryNotePayableUtil.getQueryPayRequest(notePayableInfoList);
                    // Each group is queried by calling the task directly in this thread. A null
                    // response falls back to adding that group's stored records unchanged.
                    EBBankNotePayableResponse response = (EBBankNotePayableResponse) new BankQueryNotePayableTask(bankRequest, context).call();
                    if (response != null) {
                        result.addAll(response.getNotePayableInfos());
                    } else {
                        result.addAll(notePayableInfoList);
                    }
                }
                // The result holds the non-UNKNOWN stored records followed by the bank-returned or
                // fallback records for each group.
                return NotePayableConvert.convertToResponse(result, request);
            } catch (Exception e) {
                logger.error("强制同步查询异常", e);
                throw EBExceiptionUtil.serviceException(e);
            }
        } else {
            // The "unittest" value skips both the repeat check and the status filter, sending
            // every record to the async query.
            if ("unittest".equals(reserved1)) {
                Set<List<NotePayableInfo>> paymentInfoSet = QueryNotePayableUtil.setOfPay(infos);
                QueryNotePayableUtil.async(paymentInfoSet, request, context.getAcnt(), reserved1);
            } else {
                // If a sync for the same key is already registered, this request starts nothing
                // and returns only stored data.
                if (!CacheQueryPayStorage.checkRepeat(key)) {//同步查询
                    boolean isQueryPay = isNeedQuery(infos);
                    if (isQueryPay) {
                        Set<List<NotePayableInfo>> paymentInfoSet = QueryNotePayableUtil.setOfPayWithoutSubmitting(infos);
                        QueryNotePayableUtil.async(paymentInfoSet, request, context.getAcnt(), reserved1);
                    }
                } else {
                    logger.info("当前批次已经存在同步查询的请求，本次请求不生效");
                }
            }
        }
        // Asynchronous queries have not necessarily finished, so this reply reflects the statuses
        // stored when the records were loaded.
        return NotePayableConvert.convertToResponse(infos, request);
    }

    /**
     * True when at least one record's status id lies in the inclusive range from SUBMITED to
     * UNKNOWN. A null or empty list returns false.
     */
    boolean isNeedQuery(List<NotePayableInfo> infos) {
        //只要是交易提交后的状态就需要去银行同步查询
        if (CollectionUtil.isNotEmpty(infos)) {
            return infos.stream().anyMatch(info -> info.getStatus() >= PaymentState.SUBMITED.getId()
                    && info.getStatus() <= PaymentState.UNKNOWN.getId());
        }
        return false;
    }


    public boolean needCheckAccNo() {
        return true;
    }

    public String bizName() {
        return "queryNotePayable";
    }

    /**
     * Partitions the given list in place, so the caller's list must support removal. For example,
     * with two UNKNOWN records and one SUBMITED record, the SUBMITED one is returned and the two
     * UNKNOWN records stay in infos.
     */
    public List<NotePayableInfo> getQueryNotePayableInfo(List<NotePayableInfo> infos) {
        List<NotePayableInfo> result = new ArrayList<>(16);
        Iterator<NotePayableInfo> infoIterator = infos.listIterator();
        while (infoIterator.hasNext()) {
            NotePayableInfo info = infoIterator.next();
            if (info.getStatus() != PaymentState.UNKNOWN.getId()) {
                logger.info("明细号[" + info.getDetailSeqId() + "],不再进行强制同步查询");
                result.add(info);
                infoIterator.remove();
            }

        }
        return result;
    }
}
