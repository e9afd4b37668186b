/*
 * Stand-in of the platform's business exception.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(BosErrorCode.systemError, message);
    }
}
