/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * A text in the current language (the stand-in keeps one language).
 */
public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) o).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
