/*
 * A client's request to submit a batch of payable notes.
 */
package kd.ebg.note.common.entity.biz.notepayable;

import java.util.List;

import kd.ebg.egf.common.entity.base.EBRequest;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotePayableRequest extends EBRequest {
    private Body body;

    @Data
    public static class Body {
        private String batchSeqId;
        private List<NotePayableDetail> details;
    }
}
