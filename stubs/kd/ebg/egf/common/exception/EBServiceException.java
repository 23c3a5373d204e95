/*
 * Stand-in for the gateway framework's business exception: a code and a message.
 */
package kd.ebg.egf.common.exception;

public class EBServiceException extends RuntimeException {
    private final String code;

    public EBServiceException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
