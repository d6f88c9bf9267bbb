// Stand-in for the host platform's ItemClickListener.
package kd.bos.form.control.events;

/** Receives toolbar item clicks; both hooks do nothing by default. */
public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
