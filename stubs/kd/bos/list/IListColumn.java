/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {
    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}
