package one.shade.app.model.storage.v1;

import one.shade.app.control.ProvisionModel;

/**
 * Provision Data is essentially the information required to build
 * a reliable :class:`ProvisionModel`.
 */
public abstract class DataFactoryProvision {

    /**
     * static method for creating ProvisionData from current ProvisionModel
     *
     * @param provisionModel ProvisionModel in application storing ProvisionData
     * @return ProvisionData copy of the current ProvisionModel
     */
    public static ProvisionData createProvisionData(ProvisionModel provisionModel) {

        // Keys, id counters and UUIDs are read from the model. retrieveProvisionModel passes the
        // same six fields back, so a field added here must be added there too.
        ProvisionData provisionData = new ProvisionData();
        provisionData.netKey = provisionModel.getNetKey();
        provisionData.appKey = provisionModel.getAppKey();
        provisionData.authKey = provisionModel.getAuthKey();
        provisionData.currentDeviceId = provisionModel.getInternalCurrentDeviceId();
        provisionData.currentGroupId = provisionModel.getInternalCurrentGroupId();
        provisionData.uuids = provisionModel.getInternalUUIDs();

        return provisionData;
    }

    /**
     * Build a :class:`ProvisionModel` from the stored Provision Data.
     *
     * @param provisionData The Data Model which stores the
     *                      Mesh Provisioning Network Information.
     * @return :class:`ProvisionModel` data Model for the Provision Data.
     */
    public static ProvisionModel retrieveProvisionModel(ProvisionData provisionData) {
        // Argument order must match the ProvisionModel constructor: network key, app key, auth
        // key, device id, group id, UUIDs.
        return new ProvisionModel(
                provisionData.netKey,
                provisionData.appKey,
                provisionData.authKey,
                provisionData.currentDeviceId,
                provisionData.currentGroupId,
                provisionData.uuids
        );
    }

}
