// Stand-in for the host platform's FilterContainerSearchClickArgs.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;

/** Raised when the search of a list's filter panel is clicked. */
public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
