// Stand-in for the host platform's Collector.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
