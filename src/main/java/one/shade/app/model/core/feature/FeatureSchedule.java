/*
 * Scheduling feature: tags the Feature base with FeatureType.SCHEDULE, and typeName returns "Smart
 * scheduling".
 */
package one.shade.app.model.core.feature;

import android.support.annotation.NonNull;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.FeatureType;

public class FeatureSchedule extends Feature {

    public FeatureSchedule() {
        super(FeatureType.SCHEDULE);
    }

    @NonNull
    @Override
    public String typeName() {
        return "Smart scheduling";
    }
}
