// Stand-in for the host platform's IListView.
package kd.bos.list;

import kd.bos.form.IFormView;

/** An open list form; the form runtime implements it. */
public interface IListView extends IFormView {

    IListModel getListModel();
}
