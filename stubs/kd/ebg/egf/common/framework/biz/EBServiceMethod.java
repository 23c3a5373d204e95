/*
 * Stand-in for the gateway framework's service method: one business, called with a client
 * request and its context.
 */
package kd.ebg.egf.common.framework.biz;

import java.net.MalformedURLException;

import kd.ebg.egf.common.context.EBContext;

public interface EBServiceMethod<Q, R> {

    R executeClientRequest(Q request, EBContext context) throws MalformedURLException;

    boolean needCheckAccNo();

    String bizName();
}
