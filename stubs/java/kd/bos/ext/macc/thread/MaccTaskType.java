// Stand-in for the host platform's MaccTaskType.
package kd.bos.ext.macc.thread;

/** Kinds of background tasks, each with its own pool. */
public enum MaccTaskType {
    ACA_CALC_PROCESS,
    SCA_CALCHECK
}
