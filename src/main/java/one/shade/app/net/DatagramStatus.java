/*
 * Mutable holder for one status report: base id, version and sub-version, zone and mood indices,
 * power, top and bottom temperatures, mood count, time received and a top-down flag, plus a list
 * of per-mood color settings. Callers fill it through the setters and addMood, then read it back
 * through the getters. The inner Mood class stores one entry's nine values and turns it into a
 * core model Mood through toInternalMood. Power and top-down are kept as ints and read as booleans
 * only when exactly 1.
 */
package one.shade.app.net;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatagramStatus {
	private long baseId;
	private int version;
	private int subVersion;
	private int zone;
	private int zoneMoodIndex;
	private int moodIndex;
	private int power;
	private float temperatureTop;
	private float temperatureBottom;
	/**
	 * Set only through setMoodCount; nothing here keeps it equal to the size of moods.
	 */
	private int moodCount;
	/**
	 * The Date is stored as given and the getter returns that same instance.
	 */
	private Date timeReceived;

	private int topDown;
	
	/**
	 * Starts empty and is never cleared here; each addMood appends, so entries keep their arrival
	 * order and a repeated mood index gives a second entry.
	 */
	private List<Mood> moods = new ArrayList<Mood>();
	
	public long getBaseId() {
		return baseId;
	}
	
	public void setBaseId(long baseId) {
		this.baseId = baseId;
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getSubVersion() {
		return subVersion;
	}
	
	public void setSubVersion(int subVersion) {
		this.subVersion = subVersion;
	}
	
	public int getZone() {
		return zone;
	}
	
	public void setZone(int zone) {
		this.zone = zone;
	}
	
	public int getZoneMoodIndex() {
		return zoneMoodIndex;
	}
	
	public void setZoneMoodIndex(int zoneMoodIndex) {
		this.zoneMoodIndex = zoneMoodIndex;
	}
	
	public int getMoodIndex() {
		return moodIndex;
	}
	
	public void setMoodIndex(int moodIndex) {
		this.moodIndex = moodIndex;
	}
	
	public int getPower() {
		return power;
	}
	
	public void setPower(int power) {
		this.power = power;
	}
	
	public float getTemperatureTop() {
		return temperatureTop;
	}
	
	public void setTemperatureTop(float temperatureTop) {
		this.temperatureTop = temperatureTop;
	}
	
	public float getTemperatureBottom() {
		return temperatureBottom;
	}
	
	public void setTemperatureBottom(float temperatureBottom) {
		this.temperatureBottom = temperatureBottom;
	}
	
	public int getMoodCount() {
		return moodCount;
	}
	
	public void setMoodCount(int moodCount) {
		this.moodCount = moodCount;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that adds or removes entries changes this
	 * object's moods.
	 */
	public List<Mood> getMoods() {
		return moods;
	}
	
	/**
	 * Passes the nine values to the Mood constructor in the same order and appends the result to
	 * moods.
	 */
	public void addMood(int moodIndex, int topWarm, int topCold, int bottomWarm, int bottomCold, int midIntensity, int midRed, int midGreen, int midBlue) {
		Mood mood = new Mood(moodIndex, topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue);
		moods.add(mood);
	}
	
	public Date getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }

    public int getTopDown() {
        return topDown;
    }

    public void setTopDown(int topDown) {
        this.topDown = topDown;
    }
	
	/**
	 * True only for exactly 1; 0, 2 or any other value reads as false.
	 */
	public boolean isTopDown() {
	    return topDown == 1;
	}
	
	/**
	 * Same rule as isTopDown: power 1 reads as powered, and 0 or 2 as not powered.
	 */
	public boolean isPowered() {
	    return power == 1;
	}
	
	/**
	 * Non-static inner class, so each instance holds its enclosing DatagramStatus and can only be
	 * made through one, as addMood does.
	 */
	public class Mood {
		private int moodIndex;
		private int topWarm;
		private int topCold;
		private int bottomWarm;
		private int bottomCold;
		private int midIntensity;
		private int midRed;
		private int midGreen;
		private int midBlue;

		public Mood(int moodIndex, int topWarm, int topCold, int bottomWarm, int bottomCold, int midIntensity, int midRed, int midGreen, int midBlue) {
			this.moodIndex = moodIndex;
			this.topWarm = topWarm;
			this.topCold = topCold;
			this.bottomWarm = bottomWarm;
			this.bottomCold = bottomCold;
			this.midIntensity = midIntensity;
			this.midRed = midRed;
			this.midGreen = midGreen;
			this.midBlue = midBlue;
		}

		public int getTopWarm() {
			return topWarm;
		}

		public void setTopWarm(int topWarm) {
			this.topWarm = topWarm;
		}

		public int getTopCold() {
			return topCold;
		}

		public void setTopCold(int topCold) {
			this.topCold = topCold;
		}

		public int getBottomWarm() {
			return bottomWarm;
		}

		public void setBottomWarm(int bottomWarm) {
			this.bottomWarm = bottomWarm;
		}

		public int getBottomCold() {
			return bottomCold;
		}

		public void setBottomCold(int bottomCold) {
			this.bottomCold = bottomCold;
		}

		public int getMidIntensity() {
			return midIntensity;
		}

		public void setMidIntensity(int midIntensity) {
			this.midIntensity = midIntensity;
		}

		public int getMidRed() {
			return midRed;
		}

		public void setMidRed(int midRed) {
			this.midRed = midRed;
		}

		public int getMidGreen() {
			return midGreen;
		}

		public void setMidGreen(int midGreen) {
			this.midGreen = midGreen;
		}

		public int getMidBlue() {
			return midBlue;
		}

		public void setMidBlue(int midBlue) {
			this.midBlue = midBlue;
		}

		public int getMoodIndex() {
			return moodIndex;
		}

		public void setMoodIndex(int moodIndex) {
			this.moodIndex = moodIndex;
		}

		/**
		 * Builds a new core Mood from moodIndex and copies the eight int color values into it; the
		 * two objects hold separate primitive values afterwards.
		 */
		public one.shade.app.model.core.Mood toInternalMood() {
			one.shade.app.model.core.Mood mood = new one.shade.app.model.core.Mood(moodIndex);
			mood.setTopWarm(topWarm);
			mood.setTopCold(topCold);
			mood.setBottomWarm(bottomWarm);
			mood.setBottomCold(bottomCold);
			mood.setMidIntensity(midIntensity);
			mood.setMidRed(midRed);
			mood.setMidGreen(midGreen);
			mood.setMidBlue(midBlue);
			return mood;
		}
	}
}
