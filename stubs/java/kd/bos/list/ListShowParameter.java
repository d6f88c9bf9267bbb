// Stand-in for the host platform's ListShowParameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Show parameter of a list (or a lookup list) of the bill form billFormId. */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIdCollection.add(pkId);
    }
}
