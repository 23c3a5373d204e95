/*
 * Converts a payable-note request into stored records, groups the records into bank packages,
 * and builds the answers, as the receivable side does.
 */
package kd.ebg.note.business.notePayable.util;

import java.util.List;
import java.util.Set;

import kd.ebg.note.business.noteReceivable.util.NoteReceivableConvert;
import kd.ebg.note.common.entity.biz.NoteResponseDetail;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableRequest;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableResponse;
import kd.ebg.note.common.entity.biz.querynotepayable.QueryNotePayableRequest;
import kd.ebg.note.common.entity.biz.querynotepayable.QueryNotePayableResponse;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * Each method delegates to the receivable side, which works on payable records because they extend
 * receivable records.
 */
public class NotePayableConvert {

    /**
     * The supplier makes every record a NotePayableInfo, and the payable business type is stamped
     * on it; the internal batch id comes from the request body.
     */
    public static List<NotePayableInfo> convertPay(NotePayableRequest request) {
        return NoteReceivableConvert.convertPay(request, request.getBody().getBatchSeqId(), request.getBody().getDetails(),
                NotePayableInfo::new, NoteConstants.NOTE_BIZTYPE_PAYABLE);
    }

    public static Set<List<NotePayableInfo>> packagePay(List<NotePayableInfo> infos) {
        return NoteReceivableConvert.packagePay(infos);
    }

    /**
     * The answer is keyed by the client's batch id from the request body, not by any bank batch
     * id.
     */
    public static NotePayableResponse convertToResponse(List<NotePayableInfo> infos, NotePayableRequest request) {
        return new NotePayableResponse(request.getBody().getBatchSeqId(), NoteResponseDetail.of(infos));
    }

    public static QueryNotePayableResponse convertToResponse(List<NotePayableInfo> infos, QueryNotePayableRequest request) {
        return new QueryNotePayableResponse(request.getBody().getBatchSeqId(), NoteResponseDetail.of(infos));
    }
}
