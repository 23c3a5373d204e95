/*
 * The stored receivable-note details, in note_receivable.
 */
package kd.ebg.note.common.framework.services;

import kd.ebg.note.common.model.NoteReceivableInfo;

public class NoteReceivableInfoService extends NoteInfoService<NoteReceivableInfo> {
    private static final NoteReceivableInfoService INSTANCE = new NoteReceivableInfoService();

    /**
     * Private, so INSTANCE is the only service; the SQL for note_receivable is built once from
     * NoteReceivableInfo, without the payable business number.
     */
    private NoteReceivableInfoService() {
        super("note_receivable", NoteReceivableInfo.class);
    }

    public static NoteReceivableInfoService getInstance() {
        return INSTANCE;
    }
}
