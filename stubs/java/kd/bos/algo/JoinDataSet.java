// Stand-in for the host platform's JoinDataSet (the result of DataSet.join / leftJoin).
package kd.bos.algo;

public class JoinDataSet {

    public JoinDataSet on(String leftField, String rightField) {
        throw new UnsupportedOperationException("JoinDataSet.on");
    }

    public JoinDataSet select(String[] fields) {
        throw new UnsupportedOperationException("JoinDataSet.select");
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        throw new UnsupportedOperationException("JoinDataSet.select");
    }

    public DataSet finish() {
        throw new UnsupportedOperationException("JoinDataSet.finish");
    }
}
