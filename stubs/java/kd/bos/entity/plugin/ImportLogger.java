// Stand-in for the host platform's ImportLogger.
package kd.bos.entity.plugin;

/** Log of a batch import. */
public class ImportLogger {
}
