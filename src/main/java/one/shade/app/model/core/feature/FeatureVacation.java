/*
 * Vacation feature: tags the Feature base with FeatureType.VACATION, and typeName returns
 * "Vacation".
 */
package one.shade.app.model.core.feature;

import android.support.annotation.NonNull;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.FeatureType;

public class FeatureVacation extends Feature {

    public FeatureVacation() {
        super(FeatureType.VACATION);
    }

    @NonNull
    @Override
    public String typeName() {
        return "Vacation";
    }
}
