/*
 * Builds sign editing screens around a sign that lives in no world, so runtime self-tests can type
 * into them and read back the result. Tests get a screen from create, then drive it with type,
 * left, down and backspace, which all send synthetic input events straight to the screen. The
 * screen writes edits into FixtureSign, which keeps one shared SignText the test can inspect
 * afterwards.
 */
package dev.typinganimation.mc;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HangingSignEditScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/** Sign editor fixtures and input helpers for runtime self-tests. */
final class SignSelfTest {
    private SignSelfTest() {}

    /**
     * The hanging flag picks both the sign fixture and the screen class. Both anonymous subclasses
     * make tick do nothing and make removed only stop text input, so the screen can be closed
     * without a real world.
     */
    static Screen create(boolean hanging) {
        SignBlockEntity sign = new FixtureSign(hanging);
        if (hanging) {
            return new HangingSignEditScreen(sign, true, false) {
                @Override
                public void tick() {
                    // The fixture sign is not in a world; skip per-tick validation.
                }
                @Override
                public void removed() {
                    minecraft.textInputManager().stopTextInput();
                }
            };
        }
        return new SignEditScreen(sign, true, false) {
            @Override
            public void tick() {
                // The fixture sign is not in a world; skip per-tick validation.
            }
            @Override
            public void removed() {
                minecraft.textInputManager().stopTextInput();
            }
        };
    }

    /**
     * Goes through charTyped, the same entry point the screen uses for typed characters.
     */
    static void type(Screen screen, char value) {
        screen.charTyped(new CharacterEvent(value));
    }
    // Left arrow
    static void left(Screen screen) { key(screen, 80, 0); }
    // Down arrow
    static void down(Screen screen) { key(screen, 81, 0); }
    static void backspace(Screen screen) { key(screen, 42, 0); }

    /**
     * Every caller passes zero as keycode, so only the key value differs between the helpers.
     */
    private static void key(Screen screen, int key, int keycode) {
        screen.keyPressed(new KeyEvent(key, keycode, 0));
    }

    private static final class FixtureSign extends SignBlockEntity {
        private final boolean hanging;
        private SignText stored;

        FixtureSign(boolean hanging) {
            super(hanging ? BlockEntityType.HANGING_SIGN : BlockEntityType.SIGN,
                    BlockPos.ZERO, (hanging ? Blocks.OAK_HANGING_SIGN : Blocks.OAK_SIGN).defaultBlockState());
            this.hanging = hanging;
            // Starts with cyan text, glowing only for the hanging variant.
            stored = new SignText().setColor(DyeColor.CYAN).setHasGlowingText(hanging);
        }

        /**
         * The front flag is ignored, so both faces share one text. Whatever setText stores is
         * returned by the next getText call.
         */
        @Override public SignText getText(boolean front) { return stored; }
        @Override public boolean setText(SignText value, boolean front) { stored = value; return true; }
        /**
         * Hanging signs report a smaller line height and line width than standard ones.
         */
        @Override public int getTextLineHeight() { return hanging ? 9 : 10; }
        @Override public int getMaxTextLineWidth() { return hanging ? 60 : 90; }
    }
}
