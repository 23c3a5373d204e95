/*
 * Stand-in bank's send of payable-note packages: records each note at the bank and answers SUBMITED.
 */
package kd.ebg.stubbank;

import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;

public class StubNotePayableImpl extends AbstractNotePayableImpl {

    @Override
    public Class<? extends IQueryNotePayable> defaultQueryClass() {
        return StubQueryNotePayable.class;
    }

    @Override
    public void pay(BankNotePayableRequest request) {
        StubBank.record(request.getNotePayableInfoList());
    }
}
