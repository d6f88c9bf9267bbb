// Stand-in for the host platform's Grouper.
package kd.bos.algox;

public class Grouper {

    public DataSetX reduceGroup(GroupReduceFunction function) {
        throw new UnsupportedOperationException("Grouper.reduceGroup");
    }

    public DataSetX sum(String field) {
        throw new UnsupportedOperationException("Grouper.sum");
    }

    public DataSetX sum(String field, String alias) {
        throw new UnsupportedOperationException("Grouper.sum");
    }

    public DataSetX max(String field) {
        throw new UnsupportedOperationException("Grouper.max");
    }

    public DataSetX min(String field) {
        throw new UnsupportedOperationException("Grouper.min");
    }
}
