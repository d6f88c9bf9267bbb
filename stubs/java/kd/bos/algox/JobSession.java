// Stand-in for the host platform's JobSession.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class JobSession {

    public DataSetX fromInput(Input input) {
        throw new UnsupportedOperationException("JobSession.fromInput");
    }

    public void commit(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException("JobSession.commit");
    }

    public DataSet readDataSet(String outputId) {
        throw new UnsupportedOperationException("JobSession.readDataSet");
    }
}
