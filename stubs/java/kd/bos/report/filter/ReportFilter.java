// Stand-in for the host platform's ReportFilter.
package kd.bos.report.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;

/** The filter panel of a report. */
public class ReportFilter extends Control {

    public void search() {
        throw new UnsupportedOperationException("ReportFilter.search");
    }

    /** Saved schemes of the panel; callers reach it by reflection. */
    @SuppressWarnings("unused")
    private List<FilterScheme> getSchemeList() {
        throw new UnsupportedOperationException("ReportFilter.getSchemeList");
    }
}
