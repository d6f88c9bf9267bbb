// Stand-in for the host platform's ILogService.
package kd.bos.log.api;

/** The operation log service; the code only hands it on to the shared library's log writer. */
public interface ILogService {
}
