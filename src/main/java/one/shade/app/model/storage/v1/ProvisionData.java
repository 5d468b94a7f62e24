/*
 * Serializable store of three byte-array keys, a list of integer uuids, and the current device id
 * and group id.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;
import java.util.List;

public class ProvisionData implements Serializable {
    public static final long serialVersionUID = 1L;

    public byte[] authKey;
    public byte[] appKey;
    public byte[] netKey;
    
    public List<Integer> uuids;
    
    public int currentDeviceId;
    public int currentGroupId;
}
