/*
 * The answer to a NotePayable request: the batch id and its details.
 */
package kd.ebg.note.common.entity.biz.notepayable;

import java.util.List;

import kd.ebg.note.common.entity.biz.NoteResponseDetail;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class NotePayableResponse {
    private String batchSeqId;
    private List<NoteResponseDetail> details;
}
