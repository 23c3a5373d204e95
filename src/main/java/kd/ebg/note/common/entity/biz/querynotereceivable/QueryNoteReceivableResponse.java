/*
 * The answer to a QueryNoteReceivable request: the batch id and its details.
 */
package kd.ebg.note.common.entity.biz.querynotereceivable;

import java.util.List;

import kd.ebg.note.common.entity.biz.NoteResponseDetail;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class QueryNoteReceivableResponse {
    private String batchSeqId;
    private List<NoteResponseDetail> details;
}
