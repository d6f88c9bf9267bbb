// Stand-in for the host platform's ReportFilter.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.host.form.ReportFormView;

/** The filter panel of a report: its search runs the report's query; it holds the saved schemes. */
public class ReportFilter extends Control {

    private final List<FilterScheme> schemes = new ArrayList<>();

    public void search() {
        ((ReportFormView) getView()).search();
    }

    /** Saved schemes of the panel; callers reach it by reflection. */
    @SuppressWarnings("unused")
    private List<FilterScheme> getSchemeList() {
        return schemes;
    }
}
