/*
 * A bank's query of the state of a package of payable-note details.
 */
package kd.ebg.note.business.notePayable.atomic;

import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.bank.EBBankNotePayableResponse;

public interface IQueryNotePayable {

    EBBankNotePayableResponse queryPay(BankNotePayableRequest request);
}
