// Stand-in for the shared cost library's ProgressHelper.
package kd.macc.cad.common.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.macc.cad.common.dto.ProgressParamDto;

/** Runs a task behind a progress form; progress state lives in the shared cache. */
public class ProgressHelper {

    public static void excute(IFormView view, String progressId, String title, Runnable task, CloseCallBack closeCallBack) {
        throw new UnsupportedOperationException("ProgressHelper.excute");
    }

    public static void showError(String progressId, String message) {
        throw new UnsupportedOperationException("ProgressHelper.showError");
    }

    public static ProgressParamDto getProgressParam(String progressId) {
        throw new UnsupportedOperationException("ProgressHelper.getProgressParam");
    }

    public static void setProgressParam(String progressId, ProgressParamDto param) {
        throw new UnsupportedOperationException("ProgressHelper.setProgressParam");
    }

    public static void clearProgressParam(String progressId) {
        throw new UnsupportedOperationException("ProgressHelper.clearProgressParam");
    }
}
