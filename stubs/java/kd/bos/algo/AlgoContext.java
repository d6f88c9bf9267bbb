// Stand-in for the host platform's AlgoContext.
package kd.bos.algo;

// Scope for data sets opened inside a try-with-resources block; in-memory data sets hold nothing
// that needs releasing, so closing does nothing.
public class AlgoContext implements AutoCloseable {

    AlgoContext() {
    }

    @Override
    public void close() {
    }
}
