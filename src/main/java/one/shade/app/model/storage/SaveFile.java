/*
 * Serializable envelope for one save. It holds a format version, the house and provision model
 * data each already serialized to Base64, and an extra string. StorageDataUtil parses only version
 * 1.
 */
package one.shade.app.model.storage;

import java.io.Serializable;

public class SaveFile implements Serializable {
    public static final long serialVersionUID = 1L;

    public final int version;
    public final String houseString;
    public final String provisionModelString;
    public final String extraString;

    public SaveFile(int version, String houseString, String provisionModelString, String extraString) {
        this.version = version;
        this.houseString = houseString;
        this.provisionModelString = provisionModelString;
        this.extraString = extraString;
    }
}
