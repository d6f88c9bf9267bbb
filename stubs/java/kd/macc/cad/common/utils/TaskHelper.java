// Stand-in for the shared cost library's TaskHelper.
package kd.macc.cad.common.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TaskHelper {

    /** Creates a task record for the task config and returns its id. */
    public static Long initTaskRecord(Long taskConfigId) {
        throw new UnsupportedOperationException("TaskHelper.initTaskRecord");
    }

    public static void startTask(IFormView view, IDataModel model, Long taskConfigId, String calcParam, String type) {
        throw new UnsupportedOperationException("TaskHelper.startTask");
    }

    public static void startCostTransTask(IFormView view, IDataModel model, Long taskConfigId, String calcParam, String type) {
        throw new UnsupportedOperationException("TaskHelper.startCostTransTask");
    }
}
