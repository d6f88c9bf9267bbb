// Stand-in for the shared cost library's AppIdHelper.
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

/** Works out the application a form runs under (needs the form runtime). */
public class AppIdHelper {

    public static String getCurAppNum(IFormView view) {
        throw new UnsupportedOperationException("AppIdHelper.getCurAppNum");
    }

    /** The current application, "sca" when none can be found. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        throw new UnsupportedOperationException("AppIdHelper.getCurAppNumAndDefaultSca");
    }

    public static boolean isMacc(IFormView view) {
        throw new UnsupportedOperationException("AppIdHelper.isMacc");
    }

    public static boolean isSCA(IFormView view) {
        throw new UnsupportedOperationException("AppIdHelper.isSCA");
    }
}
