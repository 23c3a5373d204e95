/*
 * The stored payable-note details, in note_payable.
 */
package kd.ebg.note.common.framework.services;

import kd.ebg.note.common.model.NotePayableInfo;

public class NotePayableInfoService extends NoteInfoService<NotePayableInfo> {
    private static final NotePayableInfoService INSTANCE = new NotePayableInfoService();

    /**
     * Private, so INSTANCE is the only service; super builds the SQL for note_payable once, with a
     * detail_biz_no column for detailBizNo.
     */
    private NotePayableInfoService() {
        super("note_payable", NotePayableInfo.class);
    }

    public static NotePayableInfoService getInstance() {
        return INSTANCE;
    }
}
