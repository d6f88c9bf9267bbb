// Stand-in for the host platform's AlgoException.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
}
