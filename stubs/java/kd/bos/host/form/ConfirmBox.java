// The in-process host stand-in: a confirm box a view showed, and its answer.
package kd.bos.host.form;

import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;

/** What the person sees (message, detail, buttons) and the listener their answer goes to. */
public class ConfirmBox {

    private final String message;
    private final String detail;
    private final MessageBoxOptions options;
    private final ConfirmTypes confirmType;
    private final ConfirmCallBackListener listener;
    private final Map<Integer, String> buttonNames;
    private volatile MessageBoxResult answer;

    ConfirmBox(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        this.message = message;
        this.detail = detail;
        this.options = options;
        this.confirmType = confirmType;
        this.listener = listener;
        this.buttonNames = buttonNames;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public MessageBoxOptions getOptions() {
        return options;
    }

    public ConfirmTypes getConfirmType() {
        return confirmType;
    }

    public ConfirmCallBackListener getListener() {
        return listener;
    }

    public String getCallBackId() {
        return listener == null ? null : listener.getCallBackId();
    }

    /** Button captions by MessageBoxResult value, when the plug-in gave any. */
    public Map<Integer, String> getButtonNames() {
        return buttonNames;
    }

    /** The answer given, or null while unanswered. */
    public MessageBoxResult getAnswer() {
        return answer;
    }

    void setAnswer(MessageBoxResult answer) {
        this.answer = answer;
    }

    @Override
    public String toString() {
        return "confirm[" + getCallBackId() + "]: " + message;
    }
}
