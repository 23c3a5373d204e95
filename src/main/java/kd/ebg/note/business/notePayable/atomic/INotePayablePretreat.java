/*
 * A bank's pretreatment of a payable-note detail: fills its package key and the bank's
 * implementation and query classes. match tells whether it applies to the detail.
 */
package kd.ebg.note.business.notePayable.atomic;

import kd.ebg.note.common.model.NotePayableInfo;

public interface INotePayablePretreat {

    void completeBusiImplInfo(NotePayableInfo notePayableInfo);

    boolean match(NotePayableInfo notePayableInfo);
}
