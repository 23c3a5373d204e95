/*
 * A bank's query of the state of a package of receivable-note details.
 */
package kd.ebg.note.business.noteReceivable.atomic;

import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.bank.EBBankNoteReceivableResponse;

public interface IQueryNoteReceivable {

    EBBankNoteReceivableResponse queryPay(BankNoteReceivableRequest request);
}
