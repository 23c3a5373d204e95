/*
 * Stand-in for the gateway framework's exception factory.
 */
package kd.ebg.egf.common.exception;

import java.util.Arrays;
import java.util.stream.Collectors;

public class EBExceiptionUtil {
    private static final String PRE_CHECK = "pre_check";
    private static final String SERVICE = "service_error";
    private static final String DUPLICATE = "duplicate";

    public static EBServiceException preCheckException(Throwable e) {
        return new EBServiceException(PRE_CHECK, e.getMessage(), e);
    }

    public static EBServiceException preCheckException(String msg, Throwable e) {
        return new EBServiceException(PRE_CHECK, msg, e);
    }

    public static EBServiceException preCheckException(String code, String msg) {
        return new EBServiceException(code, msg, null);
    }

    public static EBServiceException serviceException(Throwable e) {
        return new EBServiceException(SERVICE, e.getMessage(), e);
    }

    public static EBServiceException serviceException(String msg) {
        return new EBServiceException(SERVICE, msg, null);
    }

    public static EBServiceException duplicateException(String msg) {
        return new EBServiceException(DUPLICATE, msg, null);
    }

    public static String stackTraceString(StackTraceElement[] stackTrace) {
        return Arrays.stream(stackTrace).map(String::valueOf).collect(Collectors.joining(System.lineSeparator()));
    }
}
