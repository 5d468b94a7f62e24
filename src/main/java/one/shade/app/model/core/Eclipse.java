/*
 * Holds one eclipse device: its id, address, zone, MAC and optional name, plus a Controllable.
 * setAddress also overwrites the guid with the address, so the guid passed to the constructor
 * lasts only until an address is set. getName returns the stored name while the name flag is set
 * and DEFAULT_NAME otherwise.
 */
package one.shade.app.model.core;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * An eclipse device with its address, zone, MAC and name.
 */
public class Eclipse implements Serializable {
    public static final String DEFAULT_NAME = "Unnamed eclipse";

    private long guid;

    private int address;
    private Zone zone;

    private String mac;
    private String name;
    /**
     * Not read: isNameSet() reports isNameSet, which setName() maintains.
     */
    private boolean nameSet;
    private boolean isNameSet = false;
    private Controllable controllable;

    /**
     * setAddress() later sets the guid to the address.
     */
    public Eclipse(long guid) {
        this();
        this.guid = guid;
    }

    public Eclipse() {
    }

    public long getGuid() {
        return guid;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
        // The int address widens to long; e.g. address 17 makes the guid 17.
        guid = address;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    public Zone getZone() {
        return zone;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return isNameSet ? name : computedName();
    }

    public void setName(@Nullable String name) {
        this.name = name;
        // Passing null clears the flag, so getName falls back to DEFAULT_NAME instead of returning
        // null.
        this.isNameSet = name != null;
    }

    public String getInternalName() {
    	return name;
    }

	public boolean isNameSet() {
		return isNameSet;
	}

	public void setNameSet(boolean nameSet) {
		// Sets the flag alone; setting it true while name is null makes getName return null.
		this.isNameSet = nameSet;
	}

	private String computedName() {
        return DEFAULT_NAME;
    }

}
