/*
 * Eco-mode feature: the constructor tags the Feature base with FeatureType.ECO_MODE, and typeName
 * returns "Eco-mode".
 */
package one.shade.app.model.core.feature;

import android.support.annotation.NonNull;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.FeatureType;

public class FeatureEcoMode extends Feature {

    private int dimPercentage;

    public FeatureEcoMode() {
        super(FeatureType.ECO_MODE);
    }

    @NonNull
    @Override
    public String typeName() {
        return "Eco-mode";
    }
}
