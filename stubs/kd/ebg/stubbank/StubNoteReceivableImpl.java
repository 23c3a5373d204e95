/*
 * Stand-in bank's send of receivable-note packages: records each note at the bank and answers SUBMITED.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;

public class StubNoteReceivableImpl extends AbstractNoteReceivableImpl {

    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        return StubQueryNoteReceivable.class;
    }

    @Override
    public void pay(BankNoteReceivableRequest request) {
        StubBank.record(request.getNoteReceivableInfos());
    }
}
