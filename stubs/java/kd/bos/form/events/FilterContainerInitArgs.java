// Stand-in for the host platform's FilterContainerInitArgs.
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

/** Raised when a list's filter panel is built. */
public class FilterContainerInitArgs {

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
