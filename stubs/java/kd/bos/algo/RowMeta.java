// Stand-in for the host platform's RowMeta.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    // No separate alias is kept: a field's alias is its name.
    public String getFieldAlias(int index) {
        return fields[index].getName();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    // With strict false an absent field gives null instead of an exception.
    public Field getField(String name, boolean strict) {
        int index = getFieldIndex(name, strict);
        return index < 0 ? null : fields[index];
    }

    // Names are matched case-insensitively. Throws when the field is absent.
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    // With strict false an absent field gives -1 instead of an exception.
    public int getFieldIndex(String name, boolean strict) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (strict) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return -1;
    }
}
