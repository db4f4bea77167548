/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;
import kd.bos.stub.form.FormRuntime;

/** A countdown; once started it ends at the driver's next round trip (onCountDown). */
public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();

    public void addCountDownListener(CountDownListener listener) {
        addOnce(listeners, listener);
    }

    public List<CountDownListener> getCountDownListeners() {
        return listeners;
    }

    public void setDuration(int duration) {
    }

    public void start() {
        FormRuntime.startCountDown(this);
    }
}
