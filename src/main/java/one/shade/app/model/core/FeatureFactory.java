/*
 * Maps each FeatureType to a new instance of its Feature subclass, building a fresh object on
 * every call, so two calls with the same type never return the same instance.
 */
package one.shade.app.model.core;

import android.support.annotation.NonNull;

import one.shade.app.model.core.feature.FeatureDemo;
import one.shade.app.model.core.feature.FeatureEcoMode;
import one.shade.app.model.core.feature.FeatureNightFall;
import one.shade.app.model.core.feature.FeatureSchedule;
import one.shade.app.model.core.feature.FeatureSunrise;
import one.shade.app.model.core.feature.FeatureVacation;

/**
 * Use it to construct Features.
 * It uses {@link FeatureType} to construct the desired Feature
 */
public abstract class FeatureFactory {

    public static Feature constructFeature(@NonNull FeatureType featureType) {
        Feature feature;
        // All six FeatureType constants have a case, so the default throw is reached only for a
        // constant added without one; a null type fails at the switch itself with a
        // NullPointerException.
        switch (featureType) {
            case NIGHT_FALL:
                feature = new FeatureNightFall();
                break;
            case ECO_MODE:
                feature = new FeatureEcoMode();
                break;
            case SUNRISE:
                feature = new FeatureSunrise();
                break;
            case VACATION:
                feature = new FeatureVacation();
                break;
            case SCHEDULE:
                feature = new FeatureSchedule();
                break;
            case DEMO:
                feature = new FeatureDemo();
                break;
            default:
                throw new IllegalArgumentException("Unknown feature type: " + featureType);
        }
        return feature;
    }

}
