// Stand-in for the shared cost library's CadBgParamUtils.
package kd.macc.cad.common.utils;

/** Background parameters live in the store. */
public class CadBgParamUtils {

    public static String getCadBgParamForString(String key, String defaultValue) {
        throw new UnsupportedOperationException("CadBgParamUtils.getCadBgParamForString");
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        throw new UnsupportedOperationException("CadBgParamUtils.getCadParamForInt");
    }
}
