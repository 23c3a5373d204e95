/*
 * A bank's send of a package of payable-note details. pay sets each detail's state as the bank
 * answers it, and records in the current context's throwableAfterSend a failure after the request
 * left. defaultQueryClass names the bank's query of what was sent.
 */
package kd.ebg.note.business.notePayable.atomic;

import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;

public abstract class AbstractNotePayableImpl {

    public abstract Class<? extends IQueryNotePayable> defaultQueryClass();

    public abstract void pay(BankNotePayableRequest request);
}
