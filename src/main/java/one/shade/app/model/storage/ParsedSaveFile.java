/*
 * Holds the result of loading a save: the restored house and provision model, both set once in the
 * constructor.
 */
package one.shade.app.model.storage;

import one.shade.app.control.ProvisionModel;
import one.shade.app.model.core.House;

public class ParsedSaveFile {
    public final House house;
    public final ProvisionModel provisionModel;

    public ParsedSaveFile(House house, ProvisionModel provisionModel) {
        this.house = house;
        this.provisionModel = provisionModel;
    }
}
