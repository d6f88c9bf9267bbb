// Stand-in for the host platform's Input.
package kd.bos.algo;

// A source a JobSession reads rows from.
public interface Input {
}
