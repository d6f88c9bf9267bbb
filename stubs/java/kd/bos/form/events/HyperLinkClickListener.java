// Stand-in for the host platform's HyperLinkClickListener.
package kd.bos.form.events;

/** Receives hyperlink clicks of a grid or report list. */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
