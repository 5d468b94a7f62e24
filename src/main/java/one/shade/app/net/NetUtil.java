/*
 * Static helpers that send Bluetooth LE commands to a device or group. Each one first calls
 * BLEUtils.setAddressFromInt with a group id, zone id or orb address, then issues one BLEControl
 * command, so the address must be set before the send. Only sendNoOp saves BLEUtils.currentAddress
 * and puts it back afterwards; the other helpers leave behind whatever address they set. Overloads
 * taking a core Mood unpack its values in a fixed order and hand them to the int-based forms.
 */
package one.shade.app.net;

import one.shade.app.bluetooth.BLEControl;
import one.shade.app.bluetooth.BLEUtils;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

public class NetUtil {
	public static void sendNoOp() {
		// Keeps the current address reference so it can be passed back to setAddress after the
		// no-op is sent to address 0.
		byte[] currentAddress = BLEUtils.currentAddress;
		BLEUtils.setAddressFromInt(0);
		BLEControl.sendNoOpCommand();
		BLEUtils.setAddress(currentAddress);
	}
	
	public static void sendMoodIndexSet(int groupId, int moodIndex) {
		BLEUtils.setAddressFromInt(groupId);
		BLEControl.sendAllMoodIndexSet(moodIndex);
	}

	public static void sendSaveMood(int groupId, int moodIndex) {
		BLEUtils.setAddressFromInt(groupId);
		BLEControl.sendAllMoodSave(moodIndex);
	}
	
	/**
	 * parameters must hold at least eight values; fewer throw ArrayIndexOutOfBoundsException, and
	 * any values after the eighth are ignored.
	 */
	public static void sendZoneUpdateMood(int groupId, int... parameters) {
		BLEUtils.setAddressFromInt(groupId);
		BLEControl.sendAllMoodUpdate(
		        parameters[0], parameters[1], parameters[2], parameters[3],
		        parameters[4], parameters[5], parameters[6], parameters[7]
		        );
	}
	
	/**
	 * Same eight-value rule as sendZoneUpdateMood, but sends the force variant of the update.
	 */
	public static void sendZoneForceUpdateMood(int groupId, int... parameters) {
	    BLEUtils.setAddressFromInt(groupId);
        BLEControl.sendAllForceMoodUpdate(
                parameters[0], parameters[1], parameters[2], parameters[3],
                parameters[4], parameters[5], parameters[6], parameters[7]
                );
    }
	
	/**
	 * The order is top warm, top cold, bottom warm, bottom cold, then mid intensity, red, green,
	 * blue; the mood's index is not sent.
	 */
	public static void sendZoneUpdateMood(int groupId, Mood mood) {
	    NetUtil.sendZoneUpdateMood(groupId, 
	            mood.getTopWarm(), mood.getTopCold(), mood.getBottomWarm(), mood.getBottomCold(),
	            mood.getMidIntensity(), mood.getMidRed(), mood.getMidGreen(), mood.getMidBlue()
	            );
	}
	
	public static void sendZoneForceUpdateMood(int groupId, Mood mood) {
	    NetUtil.sendZoneForceUpdateMood(groupId, 
	            mood.getTopWarm(), mood.getTopCold(), mood.getBottomWarm(), mood.getBottomCold(),
	            mood.getMidIntensity(), mood.getMidRed(), mood.getMidGreen(), mood.getMidBlue()
	            );
	}
	
	public static void sendGroupPowerSet(int groupId, boolean powered) {
		BLEUtils.setAddressFromInt(groupId);
		BLEControl.sendPowerSet(powered);
	}
	
	/**
	 * Delegates to the address-based overload, using the orb's address as the target.
	 */
	public static void saveMood(Orb orb, Mood mood) {
	    saveMood(orb.getAddress(), mood);
	}

    /**
     * Unlike the Mood overloads, this sends only the index, addressed by zone id; it issues the
     * same command as sendSaveMood.
     */
    public static void saveMood(Zone zone, int moodIndex) {
        BLEUtils.setAddressFromInt(zone.getZoneId());
        
        BLEControl.sendAllMoodSave(moodIndex);
    }
    
    /**
     * Sends the mood index first, then the same eight values in the same order as the update
     * helpers.
     */
    public static void saveMood(int address, Mood mood) {
        BLEUtils.setAddressFromInt(address);
        
        BLEControl.saveMood(
                mood.getMoodIndex(), 
                mood.getTopWarm(), mood.getTopCold(), mood.getBottomWarm(), mood.getBottomCold(), 
                mood.getMidIntensity(), mood.getMidRed(), mood.getMidGreen(), mood.getMidBlue()
                );
    }
}
