/*
 * Serializable link from stored eclipse data to an integer association type.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;

public class EclipseAssociationData
        implements Serializable {

    public static final long serialVersionUID = 1L;

    public EclipseData eclipse;
    public int associationType;
}
