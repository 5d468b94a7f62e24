/*
 * Sunrise feature: tags the Feature base with FeatureType.SUNRISE, and typeName returns "Sunrise".
 */
package one.shade.app.model.core.feature;

import android.support.annotation.NonNull;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.FeatureType;

public class FeatureSunrise extends Feature {

    public FeatureSunrise() {
        super(FeatureType.SUNRISE);
    }

    @NonNull
    @Override
    public String typeName() {
        return "Sunrise";
    }
}
