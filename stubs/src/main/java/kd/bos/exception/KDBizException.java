/*
 * Stand-in of the host platform's KDBizException: a business error.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
