// Stand-in for the host platform's Collector.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
