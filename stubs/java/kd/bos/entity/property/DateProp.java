// Stand-in for the host platform's DateProp.
package kd.bos.entity.property;

/** A date field. */
public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }
}
