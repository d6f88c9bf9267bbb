// Stand-in for the host platform's Input.
package kd.bos.algo;

// A source a JobSession reads rows from.
public interface Input {

    // The rows of the input, as the host's job reads them.
    DataSet toDataSet();
}
