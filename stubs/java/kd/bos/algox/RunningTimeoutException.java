// Stand-in for the host platform's RunningTimeoutException.
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
}
