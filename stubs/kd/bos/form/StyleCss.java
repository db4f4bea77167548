/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form;

/** Inline style of a shown form. */
public class StyleCss {
    public void setHeight(String height) {
    }

    public void setWidth(String width) {
    }

    public void setMarginLeft(String marginLeft) {
    }

    public void setMarginRight(String marginRight) {
    }
}
