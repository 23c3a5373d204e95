/*
 * Stand-in bank's receivable-note pretreatment: one package per sub-business type and drawer
 * account, and one implementation for every sub-type that the abstract class dispatches but
 * note_endorse_batch and nonnegotiable_cancle, which stay unsupported as that class leaves them.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivablePretreatImpl;
import kd.ebg.note.common.model.NoteReceivableInfo;

public class StubNoteReceivablePretreat extends AbstractNoteReceivablePretreatImpl {
    private static final String IMPL = StubNoteReceivableImpl.class.getName();

    @Override
    protected String getDefautPackageKey(NoteReceivableInfo info) {
        return info.getSubBizType() + "-" + info.getDrawerAccNo();
    }

    @Override
    protected String getNoteDiscountPackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getNoteDiscountImplClass() {
        return IMPL;
    }

    @Override
    protected String getNoteEndoresePackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getNoteEndoreseImplClass() {
        return IMPL;
    }

    @Override
    protected String getNoteSignInPackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getNoteSignInImplClass() {
        return IMPL;
    }

    @Override
    protected String getPledgeNotePackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getPledgeNoteImplClass() {
        return IMPL;
    }

    @Override
    protected String getPresentPaymentPackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getPresentPaymentImplClass() {
        return IMPL;
    }

    @Override
    protected String getRemovePledgePackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getRemovePledgeImplClass() {
        return IMPL;
    }

    @Override
    protected String getNoteDiscountAmountPackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getNoteDiscountAmountImplClass() {
        return IMPL;
    }

    @Override
    protected String getNoteCanclePackageKey(NoteReceivableInfo info) {
        return "";
    }

    @Override
    protected String getNoteCancleImplClass() {
        return IMPL;
    }
}
