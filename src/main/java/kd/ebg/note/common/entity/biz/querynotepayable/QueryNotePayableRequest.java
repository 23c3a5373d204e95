/*
 * A client's request for the status of a payable-note batch. reserved1 "forceQuery" asks the bank
 * at once for the UNKNOWN details; "unittest" syncs every sent detail without the repeat guard.
 */
package kd.ebg.note.common.entity.biz.querynotepayable;

import kd.ebg.egf.common.entity.base.EBRequest;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueryNotePayableRequest extends EBRequest {
    private Body body;

    @Data
    public static class Body {
        private String batchSeqId;
        private String reserved1;
    }
}
