// Stand-in for the host platform's AlgoX.
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String name) {
        throw new UnsupportedOperationException("AlgoX.createSession");
    }
}
