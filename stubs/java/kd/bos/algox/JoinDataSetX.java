// Stand-in for the host platform's JoinDataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

// A join of two job data sets: keys by on(...), the result by select(...). In select(left, right)
// the left items read left fields first, the right items right fields first; in select(fields) a
// name on both sides is the left one.
public class JoinDataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final boolean leftOuter;
    private final List<String[]> ons = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        ons.add(new String[] {leftField, rightField});
        return this;
    }

    public DataSetX select(String[] fields) {
        return left.joined(right, leftOuter, ons, fields, new String[0]);
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        return left.joined(right, leftOuter, ons, leftFields, rightFields);
    }
}
