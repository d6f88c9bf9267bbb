// Stand-in for the host platform's AlgoX.
package kd.bos.algox;

// Jobs run locally, on the host's store, when their session is committed.
public class AlgoX {

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
