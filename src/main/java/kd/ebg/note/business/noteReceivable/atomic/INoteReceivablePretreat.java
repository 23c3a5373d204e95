/*
 * A bank's pretreatment of a receivable-note detail: fills its package key and the bank's
 * implementation and query classes. match tells whether it applies to the detail.
 */
package kd.ebg.note.business.noteReceivable.atomic;

import kd.ebg.note.common.model.NoteReceivableInfo;

public interface INoteReceivablePretreat {

    void completeBusiImplInfo(NoteReceivableInfo noteReceivableInfo);

    boolean match(NoteReceivableInfo noteReceivableInfo);
}
