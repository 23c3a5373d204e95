/*
 * The answer to a QueryNotePayable request: the batch id and its details.
 */
package kd.ebg.note.common.entity.biz.querynotepayable;

import java.util.List;

import kd.ebg.note.common.entity.biz.NoteResponseDetail;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class QueryNotePayableResponse {
    private String batchSeqId;
    private List<NoteResponseDetail> details;
}
