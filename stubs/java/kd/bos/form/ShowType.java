// Stand-in for the host platform's ShowType.
package kd.bos.form;

/** How a shown form is opened. */
public enum ShowType {
    MainNewTabPage,
    Floating,
    Modal
}
