/*
 * Holds one orb and one feature together as a pair; both are set once in the constructor and only
 * read afterwards.
 */
package one.shade.app.model;

import one.shade.app.model.core.Feature;
import one.shade.app.model.core.Orb;

/**
 * a pair of an orb and a feature
 */
public class OrbFeaturePair {

    private Orb orb;
    private Feature feature;

    public OrbFeaturePair(Orb orb, Feature feature){
        this.orb = orb;
        this.feature = feature;
    }

    public Orb getOrb() {
        return orb;
    }

    public Feature getFeature() {
        return feature;
    }

}
