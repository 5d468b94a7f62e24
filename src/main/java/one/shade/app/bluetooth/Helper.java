/*
 * Builds device command packets with BLEUtils and queues them on BLEControl, turning zone, mood,
 * eclipse and power changes into ordered command sequences. Critical commands carry a wait time
 * taken from ZONE_CHANGE_DELAY or MOOD_CHANGE_DELAY, while the power command goes on the normal
 * queue with a wait of 0. zoneChange and eclipseZoneChange call BLEUtils.setAddressFromInt before
 * building their packets. Within each routine, the order of calls is the order in which the
 * commands are queued.
 */
package one.shade.app.bluetooth;

import java.util.ArrayList;
import java.util.List;

import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

public abstract class Helper {
    public static final int ZONE_CHANGE_DELAY = 200;
    public static final int MOOD_CHANGE_DELAY = 50;

    /**
     * Queues on the critical queue with the given wait; createAndAddCommand below uses the normal
     * queue with no wait.
     */
    public static void createAndAddCriticalCommand(byte[] commandPacket, int waitTime) {
        BLECommand cmd = new BLECommand(commandPacket, waitTime);

        BLEControl.addCriticalCommand(cmd);
    }

    public static void createAndAddCommand(byte[] commandPacket) {
        BLECommand cmd = new BLECommand(commandPacket, 0);

        BLEControl.addNormalCommand(cmd);
    }

    public static void zoneChange(Orb orb, Zone zone) {
        // An orb already in this zone gets no commands. If the orb has no zone, equals is false
        // for null and the full sequence runs.
        if(zone.equals(orb.getZone())) return;

        // The orb's own address, not the zone id, is set before the sequence is built.
        BLEUtils.setAddressFromInt(orb.getAddress());

        // remove all stored data, then add the new zone
        createAndAddCriticalCommand(BLEUtils.createClearZone(), ZONE_CHANGE_DELAY);

        createAndAddCriticalCommand(BLEUtils.createAddZone(zone.getZoneId()), ZONE_CHANGE_DELAY);

        // store the moods of the new zone
        createAndAddCriticalCommand(BLEUtils.createMoodCountSet(zone.getMoodList().size()), ZONE_CHANGE_DELAY);

        createMoodUpdateListCriticalCommands(zone.getMoodList());

        createAndAddCriticalCommand(BLEUtils.createZoneSaveMoods(), ZONE_CHANGE_DELAY);
        createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(zone.getMoodIndex()), ZONE_CHANGE_DELAY);

        // Eclipse associations are wiped and rebuilt from the zone's current list. For example, a
        // zone with 3 moods and 2 eclipses queues 12 commands: clear, add, count, 3 mood updates,
        // save, index, clear associations, ignore, then 2 associations.
        createAndAddCriticalCommand(BLEUtils.createEclipseClearAssociations(), ZONE_CHANGE_DELAY);
        createAndAddCriticalCommand(BLEUtils.createIgnoreUnassociatedEclipse(true), ZONE_CHANGE_DELAY);

        List<Eclipse> eclipses = zone.getEclipses();

        if(eclipses.size() > 0) {
            for(Eclipse eclipse: eclipses)
                createAndAddCriticalCommand(BLEUtils.createEclipseAssociateDefault(eclipse.getAddress()), ZONE_CHANGE_DELAY);
        }
    }

    public static void createMoodUpdateListCriticalCommands(List<Mood> moodList) {
        // Writes each mood at its list position, starting from 0. The index is narrowed to a byte,
        // so positions above 127 wrap to negative values.
        for(int i = 0; i < moodList.size(); i++) {
            createMoodUpdateCriticalCommand(moodList.get(i), i);
        }
    }

    public static void createMoodUpdateCriticalCommand(Mood mood, int index) {
        createAndAddCriticalCommand(BLEUtils.createUpdateMoodData((byte) index,
                mood.getTopWarm(), mood.getTopCold(),
                mood.getBottomWarm(), mood.getBottomCold(),
                mood.getMidIntensity(), mood.getMidRed(), mood.getMidGreen(), mood.getMidBlue()), ZONE_CHANGE_DELAY);
    }

    /**
     * Unlike zoneChange, this addresses its commands by zone id. Zones without orbs are skipped on
     * both sides, and nothing is queued if the eclipse stays in the same zone; the new zone must
     * not be null.
     */
    public static void eclipseZoneChange(Eclipse eclipse, Zone zone) {
        final Zone originalZone = eclipse.getZone();

        if(zone.equals(originalZone)) return;

        if(originalZone != null && originalZone.hasOrbs()) {
            // Unassociate from old zone
            BLEUtils.setAddressFromInt(originalZone.getZoneId());

            createAndAddCriticalCommand(BLEUtils.createEclipseUnassociate(eclipse.getAddress()), ZONE_CHANGE_DELAY);
        }

        if(zone.hasOrbs()) {
            // Associate to new zone and set it to default
            BLEUtils.setAddressFromInt(zone.getZoneId());

            createAndAddCriticalCommand(BLEUtils.createEclipseAssociateDefault(eclipse.getAddress()), ZONE_CHANGE_DELAY);
        }
    }

    /**
     * A mood not found by equals queues nothing. For example, with moods A, B and C and B removed,
     * the count becomes 2 and A and C are rewritten at slots 0 and 1. Removing C, the last one,
     * only lowers the count.
     */
    public static void zoneMoodRemoval(Zone zone, Mood mood) {
        List<Mood> moodList = zone.getMoodList();

        int moodIndex = moodList.indexOf(mood);

        if (moodIndex >= 0) {
            createAndAddCriticalCommand(BLEUtils.createMoodCountSet(moodList.size() - 1), MOOD_CHANGE_DELAY);

            if (moodIndex < (moodList.size() - 1)) {
                // A copy is edited so the zone's own list stays unchanged. remove drops the first
                // equal entry, the same one that indexOf found.
                List<Mood> zoneTmpList = new ArrayList<>(moodList);
                zoneTmpList.remove(mood);

                createMoodUpdateListCriticalCommands(zoneTmpList);
            }
        }
    }

    /**
     * Expects the new mood to be already appended to the zone's list. With 3 moods listed, the
     * count is set to 3 and the mood is written to slot 2. An empty list gives a count of 0 and
     * slot -1.
     */
    public static void localZoneMoodAdd(Zone zone, Mood mood) {
        int moodIndex = zone.getMoodList().size();

        createAndAddCriticalCommand(BLEUtils.createMoodCountSet(moodIndex), MOOD_CHANGE_DELAY);
        createMoodUpdateCriticalCommand(mood, moodIndex - 1);
    }

    /**
     * The only command in this class that goes on the normal queue.
     */
    public static void sendPowerSet(boolean power) {
        Helper.createAndAddCommand(BLEUtils.createPowerSet(power));
    }

    /**
     * Queues the colour values as the working mood, then the save into slot index, in that order,
     * both with MOOD_CHANGE_DELAY.
     */
    public static void saveMood(int index, int topWarm, int topCold, int bottomWarm, int bottomCold, int intensity, int r, int g, int b) {
        Helper.createAndAddCriticalCommand(BLEUtils.createWorkingMoodSet(topWarm, topCold, bottomWarm, bottomCold, intensity, r, g, b), MOOD_CHANGE_DELAY);
        Helper.createAndAddCriticalCommand(BLEUtils.createSaveMood(index), MOOD_CHANGE_DELAY);
    }
}
