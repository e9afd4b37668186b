/*
 * Stand-in of the platform's error codes.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
}
