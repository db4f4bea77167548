/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.ext.form.control.events;

/** Listens to the end of a countdown. */
public interface CountDownListener {
    void onCountDown(CountDownEvent evt);
}
