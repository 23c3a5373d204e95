/*
 * One detail of a payable-note request: a receivable detail's fields and its business number.
 */
package kd.ebg.note.common.entity.biz.notepayable;

import kd.ebg.note.common.entity.biz.notereceivable.NoteReceivableDetail;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotePayableDetail extends NoteReceivableDetail {
    private String detailBizNo;
}
