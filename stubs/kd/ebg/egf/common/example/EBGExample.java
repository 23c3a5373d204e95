/*
 * Stand-in for the gateway framework's part of a client call, and no more: starts the host context,
 * reads the request file into the service method's request type, builds the context (the customer
 * from the header; where the method checks the account, the account of the header's accNo with its
 * bank version and login), calls the method and prints its answer as JSON, or the exception's code
 * and message. Usage: <bizName> <request.json>
 */
package kd.ebg.egf.common.example;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.net.MalformedURLException;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.entity.base.EBHeader;
import kd.ebg.egf.common.entity.base.EBRequest;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.biz.EBServiceMethod;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.framework.spring.HostContext;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.JsonUtil;
import kd.ebg.note.business.notePayable.NotePayableMethod;
import kd.ebg.note.business.notePayable.QueryNotePayableMethod;
import kd.ebg.note.business.noteReceivable.NoteReceivableMethod;
import kd.ebg.note.business.noteReceivable.QueryNoteReceivableMethod;

public class EBGExample {
    private static final List<EBServiceMethod<? extends EBRequest, ?>> METHODS = List.of(new NotePayableMethod(),
            new QueryNotePayableMethod(), new NoteReceivableMethod(), new QueryNoteReceivableMethod());

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: <bizName> <request.json>");
            System.exit(2);
        }
        EBServiceMethod<? extends EBRequest, ?> method = METHODS.stream().filter(m -> m.bizName().equals(args[0])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown bizName: " + args[0]));
        HostContext.start();
        try {
            System.out.println(JsonUtil.toJson(execute(method, new File(args[1]))));
        } catch (EBServiceException e) {
            System.out.println(e.getCode() + ": " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <Q extends EBRequest, R> R execute(EBServiceMethod<Q, R> method, File requestFile) throws Exception {
        Class<Q> requestType = (Class<Q>) ((ParameterizedType) method.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        return execute(method, new ObjectMapper().readValue(requestFile, requestType));
    }

    /**
     * Calls the method with the context that the framework builds for the request, set as current.
     */
    public static <Q extends EBRequest, R> R execute(EBServiceMethod<Q, R> method, Q request) throws MalformedURLException {
        EBHeader header = request.getHeader();
        EBContext context = EBContext.builder().createTime(System.currentTimeMillis()).customID(header.getCustomId())
                .requestSeqID(header.getRequestSeqID()).bizName(method.bizName()).subBizName(header.getSubBizType())
                .logRequestSeqID(header.getLogRequestSeqID()).logBizSeqID(header.getLogBizSeqID()).build();
        if (method.needCheckAccNo()) {
            BankAcnt acnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(header.getAccNo(), header.getCustomId());
            if (acnt == null) {
                throw EBExceiptionUtil.preCheckException("unknown_account",
                        String.format("客户%s没有账号%s。", header.getCustomId(), header.getAccNo()));
            }
            context.setBankAcnt(acnt);
            context.setBankVersionID(acnt.getBankVersionID());
            context.setBankLoginID(acnt.getBankLoginId());
        }
        EBContext.setContext(context);
        return method.executeClientRequest(request, context);
    }
}
