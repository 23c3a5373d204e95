/*
 * A bank's send of a package of receivable-note details. pay sets each detail's state as the bank
 * answers it, and records in the current context's throwableAfterSend a failure after the request
 * left. defaultQueryClass names the bank's query of what was sent.
 */
package kd.ebg.note.business.noteReceivable.atomic;

import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;

public abstract class AbstractNoteReceivableImpl {

    public abstract Class<? extends IQueryNoteReceivable> defaultQueryClass();

    public abstract void pay(BankNoteReceivableRequest request);
}
