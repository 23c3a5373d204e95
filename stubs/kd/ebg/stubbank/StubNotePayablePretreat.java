/*
 * Stand-in bank's payable-note pretreatment: one package per sub-business type and drawer
 * account, one implementation for every sub-type.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.notePayable.atomic.INotePayablePretreat;
import kd.ebg.note.common.model.NotePayableInfo;

public class StubNotePayablePretreat implements INotePayablePretreat {

    @Override
    public void completeBusiImplInfo(NotePayableInfo info) {
        StubNotePayableImpl impl = new StubNotePayableImpl();
        info.setPackageKey(info.getSubBizType() + "-" + info.getDrawerAccNo());
        info.setImplClassName(impl.getClass().getName());
        info.setQueryImplClassName(impl.defaultQueryClass().getName());
    }

    @Override
    public boolean match(NotePayableInfo info) {
        return true;
    }
}
