// Stand-in for the shared cost library's SimpleMutexHelper.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;

/** Exclusive locks of a cost account per lock type, on the platform's mutexes; the key is account id + type. */
public class SimpleMutexHelper {

    private static final String ENTITY = "cal_bd_costaccount";

    /** Takes the lock; returns an error text when it is held, null when it was taken. */
    public static String mfgCheckAndRequireXMutex(String type, Long costAccountId) {
        String key = costAccountId + type;
        if (MutexHelper.require(ENTITY, key, type, true, new StringBuilder())) {
            return null;
        }
        return ResManager.loadKDString("当前成本账簿正在执行相同的操作，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common");
    }

    public static void releaseXMutex(String type, String key) {
        MutexHelper.release(ENTITY, type, key);
    }
}
