/*
 * Takes converted payable-note records to the bank, as the receivable side does: the bank's
 * pretreatment, the packages' total amounts, the insert, and the send of each package through the
 * bank implementation named by implClassName.
 */
package kd.ebg.note.business.notePayable.util;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.atomic.INotePayablePretreat;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.noteReceivable.util.NoteReceivableUtil;
import kd.ebg.note.business.util.EBThreadPools;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableRequest;
import kd.ebg.note.common.framework.frame.BankBundleManager;
import kd.ebg.note.common.framework.services.NotePayableInfoService;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * The steps depend on order: pretreatment fills the package key that packaging groups by,
 * packaging gives the bank batch id that async sends, and reloadData must run before async, whose
 * total comes from the first record of each package.
 */
public class NotePayableUtil {

    /**
     * Runs, for each record, the first pretreatment of its bank version that matches it; a bank
     * with none fails the request.
     */
    public static void preTreatment(List<NotePayableInfo> infos) {
        // A record with no matching pretreatment throws here and stops the loop, so the records
        // before it are already completed.
        for (NotePayableInfo info : infos) {
            BankBundleManager.getInstance().getImpls(info.getBankVersionID(), INotePayablePretreat.class).stream()
                    .filter(pretreat -> pretreat.match(info)).findFirst()
                    .orElseThrow(() -> EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%s未找到应付票据的前置处理。",
                            "NotePayableUtil_0", "ebg-note-business", new Object[0]), info.getBankVersionID())))
                    .completeBusiImplInfo(info);
        }
    }

    /**
     * Each record gets the sum of its own package's amounts; for example, records of 100 and 250
     * in one package both get 350.
     */
    public static Set<List<NotePayableInfo>> reloadData(Set<List<NotePayableInfo>> set) {
        return NoteReceivableUtil.reloadData(set);
    }

    public static void insertPay(List<NotePayableInfo> infos) {
        NotePayableInfoService.getInstance().insert(infos);
    }

    /**
     * Each package is handed to a pool chosen by customer and bank login, and execute returns at
     * once, so this method ends before any send finishes.
     */
    public static void async(Set<List<NotePayableInfo>> set, NotePayableRequest request, BankAcnt acnt) {
        for (List<NotePayableInfo> inserted : set) {
            // The bank call works on copies, and the same copy list goes both into the bank
            // request and to send, so states set by pay are the ones send saves.
            List<NotePayableInfo> infos = NoteReceivableUtil.copyOf(inserted);
            NotePayableInfo info = infos.get(0);
            BankNotePayableRequest bankRequest = new BankNotePayableRequest();
            bankRequest.setHeader(NoteReceivableUtil.getHeader(info, acnt));
            bankRequest.setBankBatchSeqID(info.getBankBatchSeqId());
            bankRequest.setNotePayableInfoList(infos);
            bankRequest.setTotalAmount(info.getTotalAmount());
            // The count is the package size, and the total is the first record's, which reloadData
            // made equal for the whole package.
            bankRequest.setTotalCount(infos.size());
            EBContext context = NoteReceivableUtil.getContext(info, request, acnt);
            // The implementation is looked up by the first record's class name inside the pool
            // task, so a failed lookup marks the package FAIL instead of failing this loop.
            EBThreadPools.getNotePayable(info.getCustomID(), info.getBankLoginID()).execute(() -> NoteReceivableUtil.send(infos, context,
                    NotePayableInfoService.getInstance(), () -> BankBundleManager.getInstance()
                            .getImplByClassName(info.getBankVersionID(), AbstractNotePayableImpl.class, info.getImplClassName()).pay(bankRequest)));
        }
    }
}
