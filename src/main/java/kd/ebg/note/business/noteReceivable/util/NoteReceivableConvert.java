/*
 * Converts a receivable-note request into stored records, groups the records into bank packages,
 * and builds the answers. The generic methods serve the payable side as well, whose records are
 * receivable records with a business number.
 */
package kd.ebg.note.business.noteReceivable.util;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.google.common.collect.Sets;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBRequest;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.note.business.notePayable.util.NoteConstants;
import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.common.entity.biz.NoteResponseDetail;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableDetail;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableRequest;
import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableResponse;
import kd.ebg.note.common.entity.biz.querynotereceivable.QueryNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.querynotereceivable.QueryNoteReceivableResponse;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.springframework.beans.BeanUtils;

public class NoteReceivableConvert {

    public static List<NoteReceivableInfo> convertPay(NoteReceivableRequest request) {
        return convertPay(request, request.getBody().getBatchSeqId(), request.getBody().getDetails(),
                NoteReceivableInfo::new, NoteConstants.NOTE_BIZTYPE_RECEIVABLE);
    }

    /**
     * One INITIAL record per detail, with the customer, bank version and login of the current
     * context, the header's sub-business type and a new bank detail id.
     */
    public static <T extends NoteReceivableInfo> List<T> convertPay(EBRequest request, String batchSeqId,
            List<? extends NoteReceivableDetail> details, Supplier<T> newInfo, String bizType) {
        EBContext context = EBContext.getContext();
        List<T> infos = new ArrayList<>(details.size());
        for (NoteReceivableDetail detail : details) {
            T info = newInfo.get();
            BeanUtils.copyProperties(detail, info);
            info.setCustomID(context.getCustomID());
            info.setBankVersionID(context.getBankVersionID());
            info.setBankLoginID(context.getBankLoginID());
            info.setBizType(bizType);
            info.setSubBizType(request.getHeader().getSubBizType());
            info.setBatchSeqId(batchSeqId);
            info.setBankDetailSeqId(Sequence.gen18Sequence());
            info.setSyncCount(0);
            info.setVersion(0);
            QueryNotePayableUtil.setPaymentState(info, PaymentState.INITIAL, "", "");
            QueryNotePayableUtil.setPaymentUpdateTimeAndStatus(info, LocalDateTime.now());
            infos.add(info);
        }
        return infos;
    }

    /**
     * One PACKAGED package per package key, with a new bank batch id and its size as the bank
     * batch count.
     */
    public static <T extends NoteReceivableInfo> Set<List<T>> packagePay(List<T> infos) {
        Set<List<T>> packages = Sets.newHashSet(infos.stream().collect(Collectors.groupingBy(NoteReceivableInfo::getPackageKey)).values());
        for (List<T> infoPackage : packages) {
            String bankBatchSeqId = Sequence.gen18Sequence();
            for (T info : infoPackage) {
                info.setBankBatchSeqId(bankBatchSeqId);
                info.setBankBatchCount(infoPackage.size());
                QueryNotePayableUtil.setPaymentState(info, PaymentState.PACKAGED, "", "");
            }
        }
        return packages;
    }

    public static NoteReceivableResponse convertToResponse(List<NoteReceivableInfo> infos, NoteReceivableRequest request) {
        return new NoteReceivableResponse(request.getBody().getBatchSeqId(), NoteResponseDetail.of(infos));
    }

    public static QueryNoteReceivableResponse convertToResponse(List<NoteReceivableInfo> infos, QueryNoteReceivableRequest request) {
        return new QueryNoteReceivableResponse(request.getBody().getBatchSeqId(), NoteResponseDetail.of(infos));
    }
}
