// The in-process host stand-in: one notification or message a view showed.
package kd.bos.host.form;

/** kind is "tip", "success", "error" or "message" (showMessage). */
public record Notice(String kind, String text) {

    @Override
    public String toString() {
        return kind + ": " + text;
    }
}
