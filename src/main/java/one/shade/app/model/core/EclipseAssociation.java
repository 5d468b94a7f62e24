/*
 * Links an eclipse to how it is associated, either Dim or Mood, with Dim used when no type is
 * given. The eclipse is fixed at construction; only the type can change later.
 */
package one.shade.app.model.core;

import java.io.Serializable;

public class EclipseAssociation implements Serializable {

    public static final AssociationType DEFAULT_ASSOCIATION_TYPE = AssociationType.Dim;

    private final Eclipse eclipse;
    private AssociationType type;

    public enum AssociationType {
        Dim,
        Mood
    }

    public EclipseAssociation(Eclipse eclipse) {
        this.eclipse = eclipse;
        setDefaultAssociationType();
    }

    public EclipseAssociation(Eclipse eclipse, AssociationType type) {
        this.eclipse = eclipse;
        // Unlike the one-argument constructor, no default is applied here, so a null type stays
        // null.
        this.type = type;
    }

    private void setDefaultAssociationType() {
        type = DEFAULT_ASSOCIATION_TYPE;
    }

    /**
     * Delegation method
     *
     * @see Eclipse#getGuid()
     */
    public long getGuid() {
        return eclipse.getGuid();
    }

    public Eclipse getEclipse() {
        return eclipse;
    }

    public AssociationType getType() {
        return type;
    }

    public void setType(AssociationType type) {
        this.type = type;
    }
}
