/*
 * Stand-in for the gateway framework's client request: a header, and the body its subclass adds.
 */
package kd.ebg.egf.common.entity.base;

import lombok.Data;

@Data
public abstract class EBRequest {
    private EBHeader header;
}
