/*
 * The answer to a NoteReceivable request: the batch id and its details.
 */
package kd.ebg.note.common.entity.biz.notereceivable;

import java.util.List;

import kd.ebg.note.common.entity.biz.NoteResponseDetail;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class NoteReceivableResponse {
    private String batchSeqId;
    private List<NoteResponseDetail> details;
}
