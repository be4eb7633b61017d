/*
 * Checks SettingsStore against MicroEmulator's record store: the defaults of an empty store, round
 * trips of profiles, flags, continue level and high scores, and that a list of the wrong length is
 * not saved. The tests build on each other's stored state, so the method order is fixed by name.
 */
package caltenex;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * a must see the empty store, b writes what c then reads back unchanged.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsStoreTest {
    static void assertProfile(String name, int level, Profile profile) {
        assertEquals(name, profile.name);
        assertEquals(level, profile.level);
    }

    @Test
    public void a_anEmptyStoreIsFilledWithTheDefaults() throws Exception {
        // Starting the phone is what makes the store usable, so this first test does it for the
        // other two.
        Phone.start();
        // Ten profile slots, 0 to 9, each default to the name пусто at level 1.
        for (int slot = 0; slot != 10; slot++) assertProfile("пусто", 1, SettingsStore.loadSetting(slot));
        Vector scores = SettingsStore.loadHighScores();
        // 20 elements are ten name and score pairs, with names and Integers alternating.
        assertEquals(20, scores.size());
        for (int i = 0; i != 10; i++) {
            assertEquals("--------", scores.elementAt(2 * i));
            assertEquals(new Integer(0), scores.elementAt(2 * i + 1));
        }
        assertEquals(1, SettingsStore.getFlagOne());
        assertEquals(1, SettingsStore.getFlagTwo());
        assertEquals(0, SettingsStore.getContinueLevel());
    }

    @Test
    public void b_whatIsWrittenIsReadBackAfterTheStoreIsClosed() {
        Profile first = new Profile();
        first.name = "first";
        first.level = 4;
        Profile last = new Profile();
        last.name = "last";
        last.level = 9;
        SettingsStore.saveSetting(0, first);
        SettingsStore.saveSetting(9, last);
        assertProfile("first", 4, SettingsStore.loadSetting(0));
        assertProfile("пусто", 1, SettingsStore.loadSetting(1));
        assertProfile("last", 9, SettingsStore.loadSetting(9));
        assertProfile("пусто", 1, SettingsStore.loadSetting(-1)); // no such record
        // 14 lies past slot 9, and like -1 it falls back to the default profile.
        assertProfile("пусто", 1, SettingsStore.loadSetting(14));

        SettingsStore.setFlagOne((byte) 0);
        SettingsStore.setFlagTwo((byte) 5);
        SettingsStore.setContinueLevel((byte) 7);
        assertEquals(0, SettingsStore.getFlagOne());
        assertEquals(5, SettingsStore.getFlagTwo());
        assertEquals(7, SettingsStore.getContinueLevel());

        Vector scores = new Vector();
        for (int i = 0; i != 10; i++) {
            scores.addElement("n" + i);
            scores.addElement(new Integer(100 - i));
        }
        SettingsStore.saveHighScores(scores);
        // The saved Vector comes back equal, element for element.
        assertEquals(scores, SettingsStore.loadHighScores());
    }

    @Test
    public void c_aShortListLeavesTheHighScoresAsTheyWere() {
        Vector scores = SettingsStore.loadHighScores();
        Vector shortList = new Vector();
        shortList.addElement("short");
        shortList.addElement(new Integer(500));
        // A single pair is not ten, so the stored list from b must stay as it was.
        SettingsStore.saveHighScores(shortList);
        assertEquals(scores, SettingsStore.loadHighScores());
    }
}
