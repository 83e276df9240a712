/*
 * Tests how the config repairs itself and reads JSON. Clamp must leave every visual preset still
 * recognised and fix out-of-range or missing values. ReadInto copies only keys that are present
 * and correctly typed, and a toJson round trip gives back the same text.
 */
package dev.typinganimation.core;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TypingConfigTest {
    @Test
    void clampKeepsEveryPresetAndRepairsBadValues() {
        for (VisualPreset preset : VisualPreset.values()) {
            TypingConfig cfg = new TypingConfig();
            preset.applyTo(cfg);
            // If clamp changed any value of a preset, match would no longer return that preset.
            cfg.clamp();
            assertSame(preset, VisualPreset.match(cfg), preset.name());
        }
        assertSame(VisualPreset.DEFAULT, VisualPreset.match(new TypingConfig()));
        TypingConfig cfg = new TypingConfig();
        cfg.durationMs = 1_000;
        cfg.cursorGlideMs = 300;
        cfg.cursorWidth = 9;
        cfg.soundVolume = Float.NaN;
        cfg.easing = null;
        cfg.cursorHexColor = " 12abef ";
        cfg.clamp();
        // Values of 1000 and 300 are kept. A width of 9 drops to 4, a NaN volume becomes 0.5 and a
        // null easing becomes AUTO. The colour is trimmed, uppercased and given a leading #.
        assertEquals(1_000, cfg.durationMs);
        assertEquals(300, cfg.cursorGlideMs);
        assertEquals(4, cfg.cursorWidth);
        assertEquals(0.5f, cfg.soundVolume);
        assertEquals(Easing.AUTO, cfg.easing);
        assertEquals("#12ABEF", cfg.cursorHexColor);
    }

    @Test
    void readIntoWritesOnlyPresentWellTypedKeys() {
        TypingConfig cfg = new TypingConfig();
        cfg.animateSigns = false;
        ConfigManager.readInto(JsonParser.parseString("{\"appearStyle\":\"pop\",\"soundVolume\":0.23,"
                + "\"durationMs\":\"fast\",\"removeStyle\":\"MELT\",\"enabled\":1,\"unknown\":true}")
                .getAsJsonObject(), cfg);
        assertEquals(AppearStyle.POP, cfg.appearStyle);
        assertEquals(0.23f, cfg.soundVolume, 0.001f);
        // A string durationMs, a numeric enabled and the unknown key are all ignored. The value
        // MELT leaves removeStyle at FADE. The absent animateSigns keeps its false.
        assertEquals(220, cfg.durationMs);
        assertEquals(RemoveStyle.FADE, cfg.removeStyle);
        assertTrue(cfg.enabled);
        assertFalse(cfg.animateSigns);

        TypingConfig copy = TypingConfig.defaults();
        ConfigManager.readInto(JsonParser.parseString(ConfigManager.toJson(cfg)).getAsJsonObject(), copy);
        assertEquals(ConfigManager.toJson(cfg), ConfigManager.toJson(copy));
    }
}
