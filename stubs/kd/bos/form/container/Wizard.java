/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.WizardStepsListener;

/** A wizard; records its current step. */
public class Wizard extends Control {
    private final List<WizardStepsListener> listeners = new ArrayList<>();

    public void addWizardStepsListener(WizardStepsListener listener) {
        addOnce(listeners, listener);
    }

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
    }
}
