/*
 * Serializable type with no fields and a fixed serialization version of 1.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;

public class FeatureData implements Serializable {
    public static final long serialVersionUID = 1L;
}
