// Stand-in for the shared cost library's AppIdHelper.
package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.form.IFormView;

/** Works out the application a form runs under: the app of its show parameter. */
public class AppIdHelper {

    /** The apps of the management-accounting cloud. */
    private static final Set<String> MACC_APPS = Set.of("cad", "sca", "aca", "pct", "eca");

    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

    /** The current application, "sca" when none can be found. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appId = getCurAppNum(view);
        return appId == null || appId.isEmpty() ? "sca" : appId;
    }

    /** Whether the form runs under an app of the management-accounting cloud ("macc"). */
    public static boolean isMacc(IFormView view) {
        return MACC_APPS.contains(String.valueOf(getCurAppNum(view)));
    }

    public static boolean isSCA(IFormView view) {
        return "sca".equals(getCurAppNum(view));
    }
}
