// Stand-in for the host platform's Field.
package kd.bos.algo;

import java.util.Locale;

public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    // Fields are the same column when their names match (case-insensitive, like RowMeta lookups);
    // callers use List.removeAll to find the columns one row meta lacks.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Field)) {
            return false;
        }
        Field other = (Field) o;
        return name == null ? other.name == null : name.equalsIgnoreCase(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
