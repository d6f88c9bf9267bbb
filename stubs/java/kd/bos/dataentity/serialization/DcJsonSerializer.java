// Stand-in for the host platform's DcJsonSerializer.
package kd.bos.dataentity.serialization;

/** Reads and writes data entities in the platform's entity JSON format. */
public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String json, Object target) {
        throw new UnsupportedOperationException("DcJsonSerializer.deserializeFromString");
    }
}
