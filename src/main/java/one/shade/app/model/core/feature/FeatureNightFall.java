/*
 * Night fall feature: tags the Feature base with FeatureType.NIGHT_FALL, and typeName returns
 * "Night fall".
 */
package one.shade.app.model.core.feature;

import android.support.annotation.NonNull;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.FeatureType;

public class FeatureNightFall extends Feature {

    public FeatureNightFall() {
        super(FeatureType.NIGHT_FALL);
    }

    @NonNull
    @Override
    public String typeName() {
        return "Night fall";
    }
}
