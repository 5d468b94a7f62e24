package one.shade.app.model.core;

/**
 * Each item in this enum corresponds to a specific {@link Feature}.
 */
public enum FeatureType {
    /**
     * Each constant needs a case in FeatureFactory.constructFeature, or construction throws.
     */
    SUNRISE, NIGHT_FALL, ECO_MODE, VACATION, SCHEDULE, DEMO
}
