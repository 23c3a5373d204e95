/*
 * One stored payable-note detail: the fields of a receivable-note detail, so that the state
 * helpers serve both, and the detail's business number.
 */
package kd.ebg.note.common.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotePayableInfo extends NoteReceivableInfo {
    private String detailBizNo;
}
