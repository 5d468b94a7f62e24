/*
 * Demo feature: the constructor tags the Feature base with FeatureType.DEMO, and typeName returns
 * the label "Demo".
 */
package one.shade.app.model.core.feature;

import android.support.annotation.NonNull;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.FeatureType;

public class FeatureDemo extends Feature {
    private int cycleTimer;
    private int easeSpeed;

    public FeatureDemo() {
        super(FeatureType.DEMO);
    }

    @NonNull
    @Override
    public String typeName() {
        return "Demo";
    }
}
