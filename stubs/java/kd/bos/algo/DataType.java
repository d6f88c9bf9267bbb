// Stand-in for the host platform's DataType.
package kd.bos.algo;

public enum DataType {
    IntegerType,
    LongType,
    BigDecimalType,
    BooleanType,
    DoubleType,
    StringType,
    TimestampType
}
