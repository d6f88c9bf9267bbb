// Stand-in for the host platform's JoinDataSetX.
package kd.bos.algox;

public class JoinDataSetX {

    public JoinDataSetX on(String leftField, String rightField) {
        throw new UnsupportedOperationException("JoinDataSetX.on");
    }

    public DataSetX select(String[] fields) {
        throw new UnsupportedOperationException("JoinDataSetX.select");
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        throw new UnsupportedOperationException("JoinDataSetX.select");
    }
}
