// Stand-in for the host platform's CommitTimeoutException.
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
}
