// Stand-in for the shared cost library's ProgressHelper.
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.form.FormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * Runs a task behind a progress form: the view shows the modal form cad_progress (custom param
 * progressId, the close callback given), the task runs, then the form closes, which calls back
 * the plug-in the callback names. Progress state and errors live per host, keyed by progress id;
 * an error is shown on the progress form.
 */
public class ProgressHelper {

    private static final Log logger = LogFactory.getLog(ProgressHelper.class);

    private static final String FORM_ID = "cad_progress";

    /** Progress state of the running host. */
    private static final class State {
        final Map<String, ProgressParamDto> params = new ConcurrentHashMap<>();
        final Map<String, IFormView> views = new ConcurrentHashMap<>();
    }

    private static State state() {
        return Host.current().service(State.class, State::new);
    }

    public static void excute(IFormView view, String progressId, String title, Runnable task, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCaption(title);
        parameter.setCustomParam("progressId", progressId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
        FormView progress = ((FormView) view).openShown(parameter);
        State state = state();
        state.params.put(progressId, new ProgressParamDto());
        state.views.put(progressId, progress);
        try {
            task.run();
        } catch (RuntimeException e) {
            logger.error("进度任务执行失败：" + title, e);
            showError(progressId, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            state.views.remove(progressId);
            state.params.remove(progressId);
        }
        progress.close();
    }

    /** Shows the error on the progress form while it is open. */
    public static void showError(String progressId, String message) {
        IFormView progress = state().views.get(progressId);
        if (progress != null) {
            progress.showErrorNotification(message);
        } else {
            logger.error("进度{}：{}", progressId, message);
        }
    }

    /** The progress state of the task, null when none runs under that id. */
    public static ProgressParamDto getProgressParam(String progressId) {
        return progressId == null ? null : state().params.get(progressId);
    }

    public static void setProgressParam(String progressId, ProgressParamDto param) {
        if (progressId != null && param != null) {
            state().params.put(progressId, param);
        }
    }

    /** Progress of an import: its total (rows or bills, none done yet), or -1 when all are done. */
    public static void importProgress(String progressId, int total) {
        ProgressParamDto param = getProgressParam(progressId);
        if (param == null) {
            return;
        }
        if (total < 0) {
            param.setComplete(param.getTotal());
        } else {
            param.setTotal(total);
            param.setComplete(0);
        }
        setProgressParam(progressId, param);
    }

    public static void clearProgressParam(String progressId) {
        if (progressId != null) {
            state().params.remove(progressId);
        }
    }
}
