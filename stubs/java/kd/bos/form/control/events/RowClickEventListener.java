// Stand-in for the host platform's RowClickEventListener.
package kd.bos.form.control.events;

/** Receives entry grid row clicks. */
public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
