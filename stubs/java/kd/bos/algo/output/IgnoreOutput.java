// Stand-in for the host platform's IgnoreOutput.
package kd.bos.algo.output;

// An output that discards the job's result rows.
public class IgnoreOutput {
}
