/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.events;

/** Listens to link clicks of an entry grid. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
