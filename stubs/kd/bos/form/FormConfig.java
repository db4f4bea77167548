/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** The configuration of a form (its caption). */
public class FormConfig {
    public void setCaption(LocaleString caption) {
    }
}
