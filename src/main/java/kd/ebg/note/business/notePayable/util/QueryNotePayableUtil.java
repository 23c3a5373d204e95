/*
 * Prepares asynchronous bank status queries for payable notes and writes query outcomes onto
 * receivable-note records. Payable records are first filtered by status and grouped by bank batch
 * sequence id in one of the setOf methods. async then turns each group into a
 * BankNotePayableRequest, with a header built from the group's first record and an account looked
 * up again. It submits one BankQueryNotePayableTask per group to a pool chosen by customer and
 * bank login. getQueryPayRequest builds the same kind of request directly for a forced query, and
 * the setPaymentState overloads copy a PaymentState's id and names onto records and stamp their
 * update time.
 */
package kd.ebg.note.business.notePayable.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBRequest;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StrUtil;
import kd.ebg.note.business.notePayable.BankQueryNotePayableTask;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.util.EBThreadPools;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.utils.CurrencyUtils;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

import net.sf.json.JSONObject;

public class QueryNotePayableUtil {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QueryNotePayableUtil.class);

    /**
     * Calls LocalDateTime.now() once per record, so records in one call can get slightly different
     * update times.
     */
    public static void setPaymentState(List<NoteReceivableInfo> paymentInfos, PaymentState state, String errorMsg, String bankStatus, String bankMsg) {
        for (NoteReceivableInfo info : paymentInfos) {
            setPaymentState(info, state, errorMsg, bankStatus, bankMsg);
            setPaymentUpdateTimeAndStatus(info, LocalDateTime.now());
        }
    }

    /**
     * A blank errorMsg, bankStatus or bankMsg leaves the record's existing value unchanged rather
     * than clearing it.
     */
    public static void setPaymentState(NoteReceivableInfo paymentInfo, PaymentState state, String errorMsg, String bankStatus, String bankMsg) {
        paymentInfo.setStatus(state.getId());
        paymentInfo.setStatusName(state.getEnName());
        paymentInfo.setStatusMsg(state.getCnName());
        if (StrUtil.isNotBlank(errorMsg)) {
            // Caps the stored message. A 300-character message becomes its first 250 characters
            // plus "...", which is 253 in all.
            if (errorMsg.length() > 250) {
                paymentInfo.setErrorMsg(errorMsg.substring(0, 250) + "...");
            } else {
                paymentInfo.setErrorMsg(errorMsg);
            }
        }

        if (StrUtil.isNotBlank(bankStatus)) {
            paymentInfo.setBankStatus(bankStatus);
        }

        if (StrUtil.isNotBlank(bankMsg)) {
            paymentInfo.setBankMsg(bankMsg);
        }
    }

    public static void setPaymentUpdateTimeAndStatus(NoteReceivableInfo paymentInfo, LocalDateTime updateTime) {
        paymentInfo.setUpdateTime(updateTime);
    }

    /**
     * Gives every record the same time and re-derives the status name and message from the id
     * already on the record, so both stay in line with it.
     */
    public static void setPaymentUpdateTimeAndStatus(List<NoteReceivableInfo> paymentInfos, LocalDateTime updateTime) {
        for (NoteReceivableInfo info : paymentInfos) {
            info.setUpdateTime(updateTime);
            PaymentState state = PaymentState.getEnumById(info.getStatus());
            info.setStatusMsg(state.getCnName());
            info.setStatusName(state.getEnName());
        }

    }

    /**
     * Same as the five-argument list form, but the record's error message is never touched.
     */
    public static void setPaymentState(List<NoteReceivableInfo> paymentInfos, PaymentState state, String bankStatus, String bankMsg) {
        for (NoteReceivableInfo info : paymentInfos) {
            setPaymentState(info, state, bankStatus, bankMsg);
            setPaymentUpdateTimeAndStatus(info, LocalDateTime.now());
        }

    }

    public static void setPaymentState(NoteReceivableInfo paymentInfo, PaymentState state, String bankStatus, String bankMsg) {
        paymentInfo.setStatus(state.getId());
        paymentInfo.setStatusName(state.getEnName());
        paymentInfo.setStatusMsg(state.getCnName());

        if (StrUtil.isNotBlank(bankStatus)) {
            paymentInfo.setBankStatus(bankStatus);
        }

        if (StrUtil.isNotBlank(bankMsg)) {
            paymentInfo.setBankMsg(bankMsg);
        }

    }

    /**
     * Keeps records in SUBMITED, UNKNOWN or SUBMITTING state and groups them by bank batch
     * sequence id. The order of the returned groups is unspecified.
     */
    public static Set<List<NotePayableInfo>> setOfPay(List<NotePayableInfo> infos) {
        Map<String, List<NotePayableInfo>> map = Maps.newHashMap();
        // Counts are taken over all records, not just those kept. For example, a batch of 3 with
        // one record already finished gives a group of 2, yet each of the two gets a bank batch
        // count of 3.
        Map<String, Long> countMap = infos.stream().collect(Collectors.groupingBy(NotePayableInfo::getBankBatchSeqId, Collectors.counting()));
        List<NotePayableInfo> toQuery = infos.stream().filter((info) -> {
            return info.getStatus().intValue() == PaymentState.SUBMITED.getId() || info.getStatus().intValue() == PaymentState.UNKNOWN.getId() || info.getStatus().intValue() == PaymentState.SUBMITTING.getId();
        }).collect(Collectors.toList());

        for (NotePayableInfo info : toQuery) {
            String bankBatchSeqId = info.getBankBatchSeqId();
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

    /**
     * Submits one background query task per group and returns without waiting for any of them.
     * type is passed on to the task in reserved1.
     */
    public static void async(Set<List<NotePayableInfo>> set, EBRequest request, BankAcnt acnt, String type) {
        String extData = request.getHeader().getExtData();
        String loggerBankNo = "";

        try {
            // Reads loggerBankNo from the header's JSON extData. A parse failure is only logged,
            // and the value stays an empty string.
            if (extData != null) {
                JSONObject object = JSONObject.fromObject(extData);
                loggerBankNo = (String) object.get("loggerBankNo");
            }
        } catch (Exception e) {
            logger.info("获取日志跟踪号异常：", e);
        }

        for (List<NotePayableInfo> infos : set) {
            BankNotePayableRequest notePayableRequest = getQueryNotePayableRequest(infos, acnt);
            // Every group built by the setOf methods has at least one record, and its first record
            // supplies the customer, version and batch ids for the whole task.
            NotePayableInfo notePayableInfo = infos.get(0);
            String bankVersion = notePayableInfo.getBankVersionID();
            String bizType = "queryNotePayable";
            String customerId = notePayableInfo.getCustomID();
            String batchSeqId = notePayableInfo.getBatchSeqId();
            String requestSeqId = String.valueOf(request.getHeader().getRequestSeqID());
            String logRequestSeqId = String.valueOf(request.getHeader().getLogRequestSeqID());
            String logBizSeqId = String.valueOf(request.getHeader().getLogBizSeqID());
            // A new context is built for the task, copying the bank login id from the context that
            // is current when async runs.
            EBContext context = EBContext.builder().createTime(System.currentTimeMillis()).customID(customerId).requestSeqID(requestSeqId).bizName(bizType).subBizName(bizType).bankVersionID(bankVersion).bizSeqID(batchSeqId).bankLoginID(EBContext.getContext().getBankLoginID()).logRequestSeqID(logRequestSeqId).logBizSeqID(logBizSeqId).loggerBatchNo(batchSeqId).loggerDetailNo(notePayableInfo.getBankBatchSeqId()).loggerBankNo(loggerBankNo).build();
            String bankLoginId = notePayableRequest.getHeader().getAcnt().getBankLoginId();
            String bankBatchSeqID = infos.get(0).getBankBatchSeqId();
            BigDecimal totalAmount = infos.get(0).getTotalAmount();
            notePayableRequest.setBankBatchSeqID(bankBatchSeqID);
            notePayableRequest.setReserved1(type);
            notePayableRequest.setNotePayableInfoList(infos);
            notePayableRequest.setTotalAmount(totalAmount);
            notePayableRequest.setTotalCount(infos.size());
            context.setBankAcnt(acnt);
            // The pool is chosen by customer id and by the bank login of the re-looked-up account
            // in the header, not the record's own login id.
            EBThreadPools.getQueryNotePayable(customerId, bankLoginId).submit(new BankQueryNotePayableTask(notePayableRequest, context));
        }

    }

    /**
     * Uses the first record's bank batch id and total amount for the whole group, and the group
     * size as the total count.
     */
    private static BankNotePayableRequest getQueryNotePayableRequest(List<NotePayableInfo> infos, BankAcnt bankAcnt) {
        BankNotePayableRequest request = new BankNotePayableRequest();
        String bankBatchSeqID = infos.get(0).getBankBatchSeqId();
        BigDecimal totalAmount = infos.get(0).getTotalAmount();
        request.setBankBatchSeqID(bankBatchSeqID);
        request.setNotePayableInfoList(infos);
        request.setTotalAmount(totalAmount);
        request.setTotalCount(infos.size());
        request.setHeader(getHeader(infos.get(0), bankAcnt));
        return request;
    }

    /**
     * Looks up the account again from the given account's number and the record's customer id, and
     * that looked-up account's currency is converted to the bank's code for the record's bank
     * version.
     */
    private static BankHeader getHeader(NotePayableInfo info, BankAcnt bankAcnt) {
        BankHeader header = new BankHeader();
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
        // The bank batch id serves as the business sequence and the batch id as the log business
        // sequence.
        header.setBizSeqID(info.getBankBatchSeqId());
        header.setLogBizSeqID(info.getBatchSeqId());
        // A new request sequence is generated on every call, so two headers for the same group
        // never share it.
        header.setLogRequestSeqID(String.valueOf(System.currentTimeMillis()));
        header.setRequestSeqID(Sequence.genSequence());
        header.setAcnt(acnt);
        header.setClientName("ebc_bankQueryNotePayableTask");
        header.setClientVersion("1.0");
        return header;
    }

    /**
     * Keeps only UNKNOWN records. Unlike setOfPay, it does not set the bank batch count.
     */
    public static Set<List<NotePayableInfo>> setOfForceQueryPay(List<NotePayableInfo> infos) {
        Map<String, List<NotePayableInfo>> map = Maps.newHashMap();
        List<NotePayableInfo> toQuery = infos.stream().filter((info) -> {
            return info.getStatus().intValue() == PaymentState.UNKNOWN.getId();
        }).collect(Collectors.toList());

        for (NotePayableInfo info : toQuery) {
            String batchBankNo = info.getBankBatchSeqId();
            if (map.containsKey(batchBankNo)) {
                map.get(batchBankNo).add(info);
            } else {
                map.put(batchBankNo, Lists.newArrayList());
                map.get(batchBankNo).add(info);
            }
        }

        return Sets.newHashSet(map.values());
    }

    /**
     * Builds the request directly instead of through the thread pool, and infos must not be empty.
     */
    public static BankNotePayableRequest getQueryPayRequest(List<NotePayableInfo> infos) {
        BankNotePayableRequest request = new BankNotePayableRequest();
        String bankBatchSeqID = infos.get(0).getBankBatchSeqId();
        BigDecimal totalAmount = infos.get(0).getTotalAmount();
        request.setBankBatchSeqID(bankBatchSeqID);
        request.setNotePayableInfoList(infos);
        request.setTotalAmount(totalAmount);
        request.setTotalCount(infos.size());
        // Marks the request as a forced query in the same reserved1 field that async fills with
        // its type.
        request.setReserved1("forceQuery");
        // The account comes from the first record's drawer account number, and getHeader then
        // looks it up once more by that account's number.
        BankAcnt acnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(infos.get(0).getDrawerAccNo(), infos.get(0).getCustomID());
        request.setHeader(getHeader(infos.get(0), acnt));
        return request;
    }

    /**
     * Like setOfForceQueryPay, but also keeps SUBMITED records. SUBMITTING records are left out,
     * and no bank batch count is set.
     */
    public static Set<List<NotePayableInfo>> setOfPayWithoutSubmitting(List<NotePayableInfo> infos) {
        Map<String, List<NotePayableInfo>> map = Maps.newHashMap();
        List<NotePayableInfo> toQuery = infos.stream().filter((info) -> {
            return info.getStatus().intValue() == PaymentState.SUBMITED.getId() || info.getStatus().intValue() == PaymentState.UNKNOWN.getId();
        }).collect(Collectors.toList());

        for (NotePayableInfo info : toQuery) {
            String batchBankNo = info.getBankBatchSeqId();
            if (map.containsKey(batchBankNo)) {
                map.get(batchBankNo).add(info);
            } else {
                map.put(batchBankNo, Lists.newArrayList());
                map.get(batchBankNo).add(info);
            }
        }

        return Sets.newHashSet(map.values());
    }
}
