package com.milefen.gaming.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeConfigTest {

    @Test
    public void typedReadsGiveTheDefaultForMissingOrMistypedValuesAndGetAllIsACopy() {
        Map<String, Object> values = new HashMap<>();
        values.put("P1", 85.9);
        values.put("P2", 15);
        values.put("rate", 1.5);
        values.put("forceFirst", false);
        values.put("allowRedScene", "true");
        values.put("title", "红包");
        RedEnvelopeConfig config = new RedEnvelopeConfig(values);

        // A fractional value keeps its whole part: 85.9 reads as 85.
        assertEquals(85, config.getP1());
        assertEquals(15, config.getP2());
        // A boxed Integer under getInt or getDouble gives back the default, while getP2 still
        // reads 15.
        assertEquals(7, config.getInt("P2", 7));
        // A missing P3 falls back to 5.
        assertEquals(5, config.getP3());
        assertEquals(1.5, config.getDouble("rate", 0), 0);
        assertEquals(2.0, config.getDouble("P2", 2.0), 0);
        assertFalse(config.getBoolean("forceFirst", true));
        // The default is true as well, so this passes whether or not the string "true" is parsed.
        assertTrue(config.getBoolean("allowRedScene", true));
        assertEquals("红包", config.getString("title", ""));
        // A number under a string read gives the default.
        assertEquals("none", config.getString("rate", "none"));
        // getAll hands out a copy; writing to it does not change the config.
        config.getAll().put("P1", 1.0);
        assertEquals(85, config.getP1());
    }

    @Test
    public void switchIsOnOnlyForANumberWithWholePartOne() {
        // Only a number whose whole part is 1 turns the switch on; the string "1" and a null map
        // leave it off.
        assertTrue(new RedEnvelopeConfig(Map.of("switch", 1.0)).isRe());
        assertFalse(new RedEnvelopeConfig(Map.of("switch", 0.0)).isRe());
        assertFalse(new RedEnvelopeConfig(Map.of("switch", "1")).isRe());
        assertFalse(new RedEnvelopeConfig(null).isRe());
    }
}
