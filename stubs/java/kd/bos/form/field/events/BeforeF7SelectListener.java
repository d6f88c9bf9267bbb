// Stand-in for the host platform's BeforeF7SelectListener.
package kd.bos.form.field.events;

/** Runs before a reference field's lookup list opens. */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
