// Stand-in for the host platform's JoinDataSet (the result of DataSet.join / leftJoin).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.store.DataSetExpr;
import kd.bos.host.store.DataSets;

// Collects the join keys and the selected fields; finish() gives the joined data set. In
// select(left, right) the left items read left fields first (an expression may use right fields),
// the right items right fields first; in select(fields) a name on both sides is the left one.
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<String[]> ons = new ArrayList<>();
    private List<DataSetExpr.Item> leftItems;
    private List<DataSetExpr.Item> rightItems;

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    public JoinDataSet on(String leftField, String rightField) {
        ons.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        leftItems = DataSetExpr.items(fields);
        rightItems = List.of();
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = DataSetExpr.items(leftFields);
        rightItems = DataSetExpr.items(rightFields);
        return this;
    }

    public DataSet finish() {
        return DataSets.join(left, right, leftOuter, ons, leftItems, rightItems);
    }
}
