// Stand-in for the shared cost library's SimpleMutexHelper.
package kd.macc.cad.common.helper;

/** Exclusive locks keyed by cost account + lock type (needs the platform's lock service). */
public class SimpleMutexHelper {

    /** Takes the lock; returns an error text when it is held, empty when it was taken. */
    public static String mfgCheckAndRequireXMutex(String type, Long costAccountId) {
        throw new UnsupportedOperationException("SimpleMutexHelper.mfgCheckAndRequireXMutex");
    }

    public static void releaseXMutex(String type, String key) {
        throw new UnsupportedOperationException("SimpleMutexHelper.releaseXMutex");
    }
}
