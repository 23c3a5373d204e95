/*
 * A client's request to submit a batch of receivable notes.
 */
package kd.ebg.note.common.entity.biz.notereceivable;

import java.util.List;

import kd.ebg.egf.common.entity.base.EBRequest;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteReceivableRequest extends EBRequest {
    private Body body;

    @Data
    public static class Body {
        private String batchSeqId;
        private List<NoteReceivableDetail> details;
    }
}
