/*
 * Base for features identified by a FeatureType, each starting disabled. enable and disable change
 * the flag only when it differs, and getName reports the subclass's typeName.
 */
package one.shade.app.model.core;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * A feature of a given type that can be enabled or disabled.
 */
public abstract class Feature implements Serializable {
    private final FeatureType type;
    private String label;
    private boolean enabled;

    public Feature(FeatureType type) {
        this.type = type;
        enabled = false;
    }

    @NonNull
    public String getName() {
        return typeName();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        if (!isEnabled()) {
            this.setEnabled(true);
        }
    }

    public void disable() {
        if (isEnabled()) {
            this.setEnabled(false);
        }
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public FeatureType getType() {
        return type;
    }

    /**
     * Subclasses supply the name returned by getName, which must not be null.
     */
    @NonNull
    public abstract String typeName();


}
