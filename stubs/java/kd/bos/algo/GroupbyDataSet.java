// Stand-in for the host platform's GroupbyDataSet.
package kd.bos.algo;

public class GroupbyDataSet {

    public GroupbyDataSet sum(String field) {
        throw new UnsupportedOperationException("GroupbyDataSet.sum");
    }

    public GroupbyDataSet max(String field) {
        throw new UnsupportedOperationException("GroupbyDataSet.max");
    }

    public GroupbyDataSet max(String field, String alias) {
        throw new UnsupportedOperationException("GroupbyDataSet.max");
    }

    // The maximum of field, together with projField taken from the row holding that maximum.
    public GroupbyDataSet maxP(String field, String projField) {
        throw new UnsupportedOperationException("GroupbyDataSet.maxP");
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        throw new UnsupportedOperationException("GroupbyDataSet.reduceGroup");
    }

    public DataSet finish() {
        throw new UnsupportedOperationException("GroupbyDataSet.finish");
    }
}
