// Stand-in for the host platform's DataSetInput.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

// A local data set used as a job input.
public class DataSetInput implements Input {

    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public DataSet toDataSet() {
        return dataSet.copy();
    }
}
