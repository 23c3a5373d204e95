/*
 * Groups note-receivable records into one list per bank batch, keeping only records whose status
 * still needs a bank query, and turns each list into a bank query request. async builds a request
 * and a new EBContext for every group and submits a BankQueryNoteReceivableTask to a pool keyed by
 * customer and bank login. getQueryPayRequest builds a single forced-query request for the caller
 * to use directly. In both paths, getHeader looks the account up again by account number and
 * customer, then fills the bank header from the first record of the group.
 */
package kd.ebg.note.business.noteReceivable.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBRequest;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.util.EBThreadPools;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.utils.CurrencyUtils;
import kd.ebg.note.common.model.NoteReceivableInfo;

import net.sf.json.JSONObject;

public class QueryNoteReceivableUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QueryNoteReceivableUtil.class);

    /**
     * Batch sizes are counted over all input records before the status filter, so bankBatchCount
     * reflects the whole bank batch. For example, a batch with one SUCCESS record and two UNKNOWN
     * records yields a single list of two records, each with bankBatchCount 3. Group order is not
     * defined, since a HashMap and a HashSet are used.
     */
    public static Set<List<NoteReceivableInfo>> setOfPay(List<NoteReceivableInfo> infos) {
        Map<String, List<NoteReceivableInfo>> map = Maps.newHashMap();

        //批次下笔数
        Map<String, Long> countMap = infos.stream().collect(Collectors.groupingBy(NoteReceivableInfo::getBankBatchSeqId, Collectors.counting()));
        List<NoteReceivableInfo> toQuery = infos.stream().
                filter(info -> info.getStatus() == PaymentState.SUBMITED.getId() ||
                        info.getStatus() == PaymentState.UNKNOWN.getId() ||
                        info.getStatus() == PaymentState.SUBMITTING.getId()).collect(Collectors.toList());
        for (NoteReceivableInfo info : toQuery) {
            String bankBatchSeqId = info.getBankBatchSeqId();
            // The count is never null here, because every record in toQuery also came from infos.
            Long count = countMap.get(bankBatchSeqId);
            info.setBankBatchCount(count.intValue());
            if (map.containsKey(bankBatchSeqId)) {
                map.get(bankBatchSeqId).add(info);
            } else {
                map.put(bankBatchSeqId, Lists.newArrayList());
                map.get(bankBatchSeqId).add(info);
            }
        }
        return Sets.newHashSet(map.values());
    }

    public static void async(Set<List<NoteReceivableInfo>> set,
                             EBRequest queryPayRequest, BankAcnt bankAcnt, String type) {
        // loggerBankNo stays empty when extData is absent, is not valid JSON, or has no such key.
        // A parse failure is logged and does not stop the submissions.
        String extData = queryPayRequest.getHeader().getExtData();
        String loggerBankNo = "";
        try {
            if (extData != null) {
                JSONObject object = JSONObject.fromObject(extData);
                loggerBankNo = (String) object.get("loggerBankNo");
            }
        } catch (Exception e) {
            logger.info("获取日志跟踪号异常：", e);
        }

        for (List<NoteReceivableInfo> infos : set) {
            BankNoteReceivableRequest noteReceivableRequest = prepareBankPayRequest(infos, bankAcnt);
            // Groups produced by the setOf methods are never empty, so get(0) always has a record
            // to read.
            NoteReceivableInfo noteReceivableInfo = infos.get(0);
            String bankVersion = noteReceivableInfo.getBankVersionID();
            String bizType = "queryNoteReceivable";
            String customerId = noteReceivableInfo.getCustomID();
            String batchSeqId = noteReceivableInfo.getBatchSeqId();
            String requestSeqId = String.valueOf(queryPayRequest.getHeader().getRequestSeqID());
            String logRequestSeqId = String.valueOf(queryPayRequest.getHeader().getLogRequestSeqID());
            String logBizSeqId = String.valueOf(queryPayRequest.getHeader().getLogBizSeqID());

            EBContext context = EBContext.builder().
                    createTime(System.currentTimeMillis())
                    .customID(customerId)
                    .requestSeqID(requestSeqId)
                    .bizName(bizType)
                    .subBizName(bizType)
                    .bankVersionID(bankVersion)
                    .bizSeqID(batchSeqId)
                    .bankLoginID(EBContext.getContext().getBankLoginID())
                    .logRequestSeqID(logRequestSeqId)
                    .logBizSeqID(logBizSeqId)
                    .loggerBatchNo(batchSeqId)
                    .loggerDetailNo(noteReceivableInfo.getBankBatchSeqId())
                    .loggerBankNo(loggerBankNo)
                    .build();
            context.setBankAcnt(bankAcnt);
            // The pool key uses the login id of the account that getHeader looked up again, not
            // the one in the bankAcnt argument.
            String bankLoginId = noteReceivableRequest.getHeader().getAcnt().getBankLoginId();
            String bankBatchSeqID = infos.get(0).getBankBatchSeqId();
            // This replaces the summed amount set by prepareBankPayRequest with the first record's
            // batch total amount.
            BigDecimal totalAmount = infos.get(0).getTotalAmount();

            noteReceivableRequest.setBankBatchSeqID(bankBatchSeqID);
            // The caller's type travels in reserved1, which is how the task receives the query
            // kind.
            noteReceivableRequest.setReserved1(type);
            noteReceivableRequest.setNoteReceivableInfos(infos);
            noteReceivableRequest.setTotalAmount(totalAmount);
            noteReceivableRequest.setTotalCount(infos.size());      //同一个批次的一批明细
            EBThreadPools.getQueryNoteReceivable(customerId, bankLoginId).submit(new BankQueryNoteReceivableTask(noteReceivableRequest, context));
        }
    }


    /**
     * 准备银行请求数据
     */
    private static BankNoteReceivableRequest prepareBankPayRequest(List<NoteReceivableInfo> noteReceivableInfos, BankAcnt acnt) {
        // Header, totals and records are set only for a non-empty list. An empty list returns a
        // bare request with no header.
        BankNoteReceivableRequest receivableRequest = new BankNoteReceivableRequest();
        int size = noteReceivableInfos.size();
        if (size > 0) {
            NoteReceivableInfo info = noteReceivableInfos.get(0);
            receivableRequest.setNoteReceivableInfos(noteReceivableInfos);
            receivableRequest.setTotalCount(noteReceivableInfos.size());
            receivableRequest.setTotalAmount(getTotalAmount(noteReceivableInfos));
            receivableRequest.setBankBatchSeqID(info.getBankBatchSeqId());
            receivableRequest.setHeader(getHeader(info, acnt));
        }
        return receivableRequest;
    }

    /**
     * The sum starts at scale 2 and a null list yields 0.00. For example, amounts 10.5 and 2 give
     * 12.50.
     */
    public static BigDecimal getTotalAmount(List<NoteReceivableInfo> infos) {
        BigDecimal bigDecimal = new BigDecimal("0.00");
        if (!Objects.isNull(infos)) {
            for (NoteReceivableInfo info : infos) {
                bigDecimal = bigDecimal.add(info.getAmount());
            }
        }
        return bigDecimal;
    }

    private static BankHeader getHeader(NoteReceivableInfo info, BankAcnt bankAcnt) {
        BankHeader header = new BankHeader();
        // The account is looked up again by number and customer, and its currency is then
        // converted to the bank's code for this bank version and customer.
        BankAcnt acnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(bankAcnt.getAccNo(), info.getCustomID());
        String bankVersionID = info.getBankVersionID();
        String bankLoginID = info.getBankLoginID();
        String bankCurrency = CurrencyUtils.convert2Bank(acnt.getCurrency(), info.getBankVersionID(), info.getCustomID());

        header.setCustomerID(info.getCustomID());
        header.setBankCurrency(bankCurrency);
        header.setBankLoginID(bankLoginID);
        header.setBankVersionID(bankVersionID);

        header.setBizType(info.getBizType());
        header.setSubBizType(info.getSubBizType());

        // The bank batch id goes into bizSeqID, while the internal batch id goes into logBizSeqID.
        header.setBizSeqID(info.getBankBatchSeqId());
        header.setLogBizSeqID(info.getBatchSeqId());

        // Each call stamps a new log request id from the clock and generates a new request
        // sequence id, so every group's request gets its own ids.
        header.setLogRequestSeqID(String.valueOf(System.currentTimeMillis()));
        header.setRequestSeqID(Sequence.genSequence());

        header.setAcnt(acnt);

        header.setClientName("ebc_bankQueryNoteReceivableTask");
        header.setClientVersion("1.0");

        return header;
    }

    /**
     * Only UNKNOWN records are kept, and unlike setOfPay, bankBatchCount is not set here.
     */
    public static Set<List<NoteReceivableInfo>> setOfForceQueryPay(List<NoteReceivableInfo> infos) {
        Map<String, List<NoteReceivableInfo>> map = Maps.newHashMap();

        List<NoteReceivableInfo> toQuery = infos.stream().
                filter(info -> info.getStatus() == PaymentState.UNKNOWN.getId()).collect(Collectors.toList());
        for (NoteReceivableInfo info : toQuery) {
            String bankBatchSeqId = info.getBankBatchSeqId();
            if (map.containsKey(bankBatchSeqId)) {
                map.get(bankBatchSeqId).add(info);
            } else {
                map.put(bankBatchSeqId, Lists.newArrayList());
                map.get(bankBatchSeqId).add(info);
            }
        }
        return Sets.newHashSet(map.values());
    }

    public static BankNoteReceivableRequest getQueryPayRequest(List<NoteReceivableInfo> infos) {
        BankNoteReceivableRequest request = new BankNoteReceivableRequest();
        // Batch id and total amount come from the first record, so the list must be non-empty and
        // hold records of a single bank batch.
        String bankBatchSeqID = infos.get(0).getBankBatchSeqId();
        BigDecimal totalAmount = infos.get(0).getTotalAmount();

        request.setBankBatchSeqID(bankBatchSeqID);
        request.setNoteReceivableInfos(infos);
        request.setTotalAmount(totalAmount);
        request.setTotalCount(infos.size());
        request.setReserved1("forceQuery");
        // The account is found by the first record's drawer account number, and getHeader then
        // looks it up a second time by that account's number.
        BankAcnt acnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(infos.get(0).getDrawerAccNo(), infos.get(0).getCustomID());
        request.setHeader(getHeader(infos.get(0), acnt));
        return request;
    }

    /**
     * Same grouping as setOfPay, but SUBMITTING records are excluded and bankBatchCount is left
     * untouched.
     */
    public static Set<List<NoteReceivableInfo>> setOfPayWithoutSubmitting(List<NoteReceivableInfo> infos) {
        Map<String, List<NoteReceivableInfo>> map = Maps.newHashMap();

        List<NoteReceivableInfo> toQuery = infos.stream().
                filter(info -> info.getStatus() == PaymentState.SUBMITED.getId() ||
                        info.getStatus() == PaymentState.UNKNOWN.getId()).collect(Collectors.toList());

        for (NoteReceivableInfo info : toQuery) {
            String bankBatchSeqId = info.getBankBatchSeqId();
            if (map.containsKey(bankBatchSeqId)) {
                map.get(bankBatchSeqId).add(info);
            } else {
                map.put(bankBatchSeqId, Lists.newArrayList());
                map.get(bankBatchSeqId).add(info);
            }
        }
        return Sets.newHashSet(map.values());
    }
}
