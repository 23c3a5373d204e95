/*
 * Takes converted receivable-note records to the bank. preTreatment lets the bank's pretreatment
 * fill each record's package key and implementation classes, reloadData gives every record its
 * package's total amount, insertPay stores the records, and async hands each package to the submit
 * pool, which sends it through the bank implementation named by implClassName and saves the
 * outcome. The generic methods serve the payable side as well.
 */
package kd.ebg.note.business.noteReceivable.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBRequest;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.framework.lock.FEPAccess;
import kd.ebg.egf.common.framework.lock.FEPAccessUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.atomic.INoteReceivablePretreat;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.util.EBThreadPools;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.frame.BankBundleManager;
import kd.ebg.note.common.framework.services.NoteInfoService;
import kd.ebg.note.common.framework.services.NoteReceivableInfoService;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.springframework.beans.BeanUtils;

public class NoteReceivableUtil {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(NoteReceivableUtil.class);

    /**
     * Runs, for each record, the first pretreatment of its bank version that matches it; a bank
     * with none fails the request.
     */
    public static void preTreatment(List<NoteReceivableInfo> infos) {
        for (NoteReceivableInfo info : infos) {
            BankBundleManager.getInstance().getImpls(info.getBankVersionID(), INoteReceivablePretreat.class).stream()
                    .filter(pretreat -> pretreat.match(info)).findFirst()
                    .orElseThrow(() -> EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%s未找到应收票据的前置处理。",
                            "NoteReceivableUtil_0", "ebg-note-business", new Object[0]), info.getBankVersionID())))
                    .completeBusiImplInfo(info);
        }
    }

    public static <T extends NoteReceivableInfo> Set<List<T>> reloadData(Set<List<T>> set) {
        for (List<T> infos : set) {
            BigDecimal totalAmount = infos.stream().map(NoteReceivableInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            infos.forEach(info -> info.setTotalAmount(totalAmount));
        }
        return set;
    }

    public static void insertPay(List<NoteReceivableInfo> infos) {
        NoteReceivableInfoService.getInstance().insert(infos);
    }

    public static void async(Set<List<NoteReceivableInfo>> set, NoteReceivableRequest request, BankAcnt acnt) {
        for (List<NoteReceivableInfo> inserted : set) {
            List<NoteReceivableInfo> infos = copyOf(inserted);
            NoteReceivableInfo info = infos.get(0);
            BankNoteReceivableRequest bankRequest = new BankNoteReceivableRequest();
            bankRequest.setHeader(getHeader(info, acnt));
            bankRequest.setBankBatchSeqID(info.getBankBatchSeqId());
            bankRequest.setNoteReceivableInfos(infos);
            bankRequest.setTotalAmount(info.getTotalAmount());
            bankRequest.setTotalCount(infos.size());
            EBContext context = getContext(info, request, acnt);
            EBThreadPools.getNoteReceivable(info.getCustomID(), info.getBankLoginID()).execute(() -> send(infos, context,
                    NoteReceivableInfoService.getInstance(), () -> BankBundleManager.getInstance()
                            .getImplByClassName(info.getBankVersionID(), AbstractNoteReceivableImpl.class, info.getImplClassName()).pay(bankRequest)));
        }
    }

    /**
     * Copies of the records, so that sending them leaves the inserted records, which the reply is
     * built from, as they were inserted.
     */
    @SuppressWarnings("unchecked")
    public static <T extends NoteReceivableInfo> List<T> copyOf(List<T> infos) {
        return infos.stream().map(info -> {
            T copy = (T) BeanUtils.instantiateClass(info.getClass());
            BeanUtils.copyProperties(info, copy);
            return copy;
        }).collect(Collectors.toList());
    }

    /**
     * The header of a package sent to the bank, from its first record.
     */
    public static BankHeader getHeader(NoteReceivableInfo info, BankAcnt acnt) {
        BankHeader header = new BankHeader();
        header.setCustomerID(info.getCustomID());
        header.setBankVersionID(info.getBankVersionID());
        header.setBankLoginID(info.getBankLoginID());
        header.setBizType(info.getBizType());
        header.setSubBizType(info.getSubBizType());
        header.setBizSeqID(info.getBankBatchSeqId());
        header.setLogBizSeqID(info.getBatchSeqId());
        header.setRequestSeqID(Sequence.genSequence());
        header.setAcnt(acnt);
        return header;
    }

    /**
     * The context that a package is sent with, from its first record and the client's request.
     */
    public static EBContext getContext(NoteReceivableInfo info, EBRequest request, BankAcnt acnt) {
        EBContext context = EBContext.builder().createTime(System.currentTimeMillis()).customID(info.getCustomID())
                .requestSeqID(request.getHeader().getRequestSeqID()).bizName(info.getBizType()).subBizName(info.getSubBizType())
                .bankVersionID(info.getBankVersionID()).bizSeqID(info.getBatchSeqId()).bankLoginID(info.getBankLoginID())
                .loggerBatchNo(info.getBatchSeqId()).loggerDetailNo(info.getBankBatchSeqId()).build();
        context.setBankAcnt(acnt);
        return context;
    }

    /**
     * Sends one package: its records are saved SUBMITTING, then the bank call runs under the bank
     * login's FEP access. Records the bank leaves SUBMITTING become SUBMITED; a failure before the
     * request left marks them FAIL with the error, one after it UNKNOWN. They are saved again.
     */
    public static <T extends NoteReceivableInfo> void send(List<T> infos, EBContext context, NoteInfoService<T> service, Runnable bankCall) {
        EBContext.setContext(context);
        List<NoteReceivableInfo> records = new ArrayList<>(infos);
        QueryNotePayableUtil.setPaymentState(records, PaymentState.SUBMITTING, "", "");
        service.save(infos);
        FEPAccess access = null;
        try {
            EBContext.initParameter();
            access = FEPAccessUtil.access(context.getBankVersionID(), context.getBankLoginID());
            bankCall.run();
            records.stream().filter(info -> info.getStatus() == PaymentState.SUBMITTING.getId())
                    .forEach(info -> QueryNotePayableUtil.setPaymentState(info, PaymentState.SUBMITED, "", ""));
        } catch (Exception e) {
            logger.error("票据提交银行异常", e);
            QueryNotePayableUtil.setPaymentState(records, PaymentState.FAIL, e.getMessage(), "", "");
        } finally {
            FEPAccessUtil.release(access);
        }
        if (Objects.nonNull(context.getThrowableAfterSend())) {
            QueryNotePayableUtil.setPaymentState(records, PaymentState.UNKNOWN, ResManager.loadKDString("请求发送时异常，结果未知，请同步结果。",
                    "NoteReceivableUtil_1", "ebg-note-business", new Object[0]), "", "");
        }
        service.save(infos);
    }
}
