/*
 * Drives a staged in-game check of the typing animation on the book editor and its signing screen.
 * prepare saves the current screen and a copy of the config, forces the animation settings on,
 * opens a BookEditScreen holding five pages and finds its page widget. The later steps must run in
 * the order they appear, because each stores a mark (glyph count, caret-offset count, sound count)
 * that the next one compares against. pageRendered and titleRendered are polled between steps
 * until enough frames have been drawn. State lives in static fields shared across calls, and
 * cleanup restores the saved config and screen so prepare can run again.
 */
package dev.typinganimation.mc;

import com.mojang.authlib.GameProfile;

import dev.typinganimation.core.AppearStyle;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.RemoveStyle;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.mixin.MultilineTextFieldAccessor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookSignScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;

public final class BookSelfTest {
  /**
   * Long enough to wrap: verifyWrappedPageAndType requires the text field to report more than one
   * display line for it.
   */
  static final String WRAPPED_PAGE =
      "A longer book page checks ordinary wrapping across several lines of text.";

  private static Minecraft client;
  private static Screen previousScreen;
  /**
   * Doubles as the running flag: it is non-null only between prepare and cleanup, so a second
   * prepare fails the require below.
   */
  private static TypingConfig previousConfig;
  private static BookEditScreen bookScreen;
  private static MultiLineEditBox page;
  private static EditBox title;
  /**
   * Sound count taken just before a page turn, so verifyPageRest can check that navigation played
   * nothing.
   */
  private static long soundsBeforeNavigation;
  /**
   * Caret-offset and glyph counters sampled before an input, so the following step can see whether
   * the renderer drew anything new after it.
   */
  private static long caretMark;
  private static long glyphMark;

  private BookSelfTest() {}

  public static void prepare() throws Exception {
    require(previousConfig == null, "Book probe is already running");
    client = Minecraft.getInstance();
    previousScreen = client.gui.screen();
    // The copy is taken before any edits, because ConfigManager.get() is the live config that the
    // lines below change in place.
    previousConfig = ConfigManager.get().copy();

    TypingConfig cfg = ConfigManager.get();
    cfg.enabled = true;

        cfg.animateMultiline = true;
        cfg.animateOtherFields = true;
        cfg.onlyWhenFocused = true;
        cfg.appearStyle = AppearStyle.POP;
        cfg.removeStyle = RemoveStyle.FALL;
        cfg.durationMs = 1_000;
        cfg.removeDurationMs = 1_000;
        cfg.cursorGlideMs = 300;
        cfg.typingSounds = true;
        cfg.soundVolume = 0.1f;
        cfg.adaptiveTyping = false;
        cfg.cursorKeepVisibleWhileTyping = true;

    // The pages are "One", "Two", "", "Two!" and WRAPPED_PAGE, and the navigation steps walk
    // through them; each string is wrapped with Filterable.passThrough to fit the content type.
    WritableBookContent content = new WritableBookContent(List.of(
            "One", "Two", "", "Two!", WRAPPED_PAGE)
        .stream().map(Filterable::<String>passThrough).toList());
    // The owner comes from fixtureOwner, so no real player needs to be in the world; the item
    // stack is empty.
    bookScreen = new BookEditScreen(
        fixtureOwner(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, content);
    client.gui.setScreen(bookScreen);
        // The first MultiLineEditBox among the screen's children is taken as the page editor;
        // orElseThrow fails the probe if there is none.
        page = bookScreen.children().stream()
            .filter(MultiLineEditBox.class::isInstance)
            .map(MultiLineEditBox.class::cast)
            .findFirst()
            .orElseThrow();
        require("One".equals(page.getValue()) && page.isFocused(),
            "Actual book page was not initialized/focused");
        // Counters are zeroed here so that the check in typePage that exactly one sound played
        // counts from this point.
        TypingSounds.resetTestCounters();
  }

  public static boolean pageRendered() {
    // The page counts as rendered once its animation reports at least three active frames, giving
    // later checks a settled baseline.
    return page != null && animation().activeFrames() >= 3;
  }

  public static void typePage() {
        glyphMark = TypingRenderer.statGlyphs;
        type(bookScreen, '!');
        require("One!".equals(page.getValue()),
            "Book screen did not route typed input to the page");
        // An exact count of 1 relies on the reset in prepare and on no other sound between there
        // and here.
        require(TypingSounds.playedCount == 1,
            "Accepted book typing did not make exactly one sound");
  }

  public static void verifyTyping() {
    require(!animation().lastFrameIdle() && TypingRenderer.statGlyphs > glyphMark,
        "Actual book page did not animate");
    require(!animation().hasFailed(), "Actual book page render failed");
        // Sampled before the caret moves left, so deletePageCharacter can confirm the renderer
        // produced new caret offsets, meaning the caret glided.
        caretMark = TypingRenderer.statCaretOffsets;
        // Left arrow
        key(bookScreen, 80, 1073741904);
  }

  public static void deletePageCharacter() {
    require(TypingRenderer.statCaretOffsets > caretMark,
        "Book caret did not glide after moving left");
        // Backspace
        key(bookScreen, 42, 8);
        // Traced: after typing, the page is "One!" with the caret at the end; the left move puts
        // it before '!', so backspace removes 'e' and leaves "On!".
        require("On!".equals(page.getValue()),
            "Book deletion changed the wrong character");
  }

  public static void verifyDeletionAndNextPage() {
    // A positive ghost count shows the deleted character is still being drawn by its removal
    // animation.
    require(animation().state.ghostCount() > 0,
        "Book deletion did not leave an animated ghost");
    nextPage("Two");
  }

  public static void nextPage(String expected) {
    soundsBeforeNavigation = TypingSounds.playedCount;
    // Page Down
    key(bookScreen, 78, 1073741902);
        require(expected.equals(page.getValue()),
            "PageDown did not open the expected page");
    // A page turn must reset the animation: no remembered value, no ghosts, and no valid caret
    // target carried over from the previous page.
    require(animation().lastValue == null && animation().state.ghostCount() == 0
            && !animation().caretTargetValid, "Page change did not explicitly forget old text, ghosts and caret");
  }

  public static void previousPage(String expected) {
    soundsBeforeNavigation = TypingSounds.playedCount;
    // Page Up
    key(bookScreen, 75, 1073741899);
        require(expected.equals(page.getValue()),
            "PageUp did not restore the expected page");
  }

  public static void verifyPageRest(String expected) {
        require(expected.equals(page.getValue()), "Unexpected page text after navigation");
    require(animation().lastFrameIdle() && animation().state.ghostCount() == 0,
        "A page turn replayed typing or removal animations");
    // Caret glide offsets within 0.001 in both axes count as no glide left over.
    require(Math.abs(animation().caretDx) < 0.001f
            && Math.abs(animation().caretDy) < 0.001f,
        "A page turn carried the previous page's caret glide");
    require(TypingSounds.playedCount == soundsBeforeNavigation,
        "Page navigation made a typing sound");
  }

  public static void verifyWrappedPageAndType() throws Exception {
    verifyPageRest(WRAPPED_PAGE);
    // The MultilineTextField is read from the editor's private textField field by reflection, then
    // viewed through the mixin accessor to count display lines.
    MultilineTextField textField = textField();
    require(((MultilineTextFieldAccessor) textField).typinganimation$displayLines().size() > 1,
        "Real book fixture did not wrap into multiple lines");
    glyphMark = TypingRenderer.statGlyphs;
        type(bookScreen, 'X');
    require((WRAPPED_PAGE + 'X').equals(page.getValue()),
        "Wrapped book input was not accepted");
  }

  public static void verifyWrappedTypingAndLimit() {
    require(!animation().lastFrameIdle() && TypingRenderer.statGlyphs > glyphMark,
        "Wrapped book text did not animate");
    // With the page filled to 1,024 characters, one more typed character must leave the length
    // unchanged and play no sound.
    page.setValue("X".repeat(1_024), true);
    long sounds = TypingSounds.playedCount;
    type(bookScreen, 'Z');
    require(page.getValue().length() == 1_024, "Book character limit changed");
    require(TypingSounds.playedCount == sounds, "Rejected book input made a sound");

    // The Sign button is found by comparing its label with the translated book.signButton text, so
    // the match does not depend on the client language.
    Button sign = bookScreen.children().stream()
        .filter(Button.class::isInstance)
        .map(Button.class::cast)
        .filter(b -> b.getMessage().getString()
            .equals(Component.translatable("book.signButton").getString()))
        .findFirst()
        .orElseThrow();
    sign.onPress(new KeyEvent(0, 0, 0));
    require(client.gui.screen() instanceof BookSignScreen,
        "The actual vanilla signing screen did not open");
        // On the signing screen, the first EditBox child is taken as the title field.
        title = client.gui.screen().children().stream()
        .filter(EditBox.class::isInstance)
        .map(EditBox.class::cast)
        .findFirst()
        .orElseThrow();
  }

  public static boolean titleRendered() {
    // Same rule as pageRendered, applied to the title field's animation.
    return title != null && ((TypingStateHolder) title).typinganimation$animation().activeFrames() >= 3;
  }

  public static void typeTitle() {
        glyphMark = TypingRenderer.statGlyphs;
        type(client.gui.screen(), 'T');
        require("T".equals(title.getValue()), "Book title input was not accepted");
  }

  public static void verifyTitleAndReturn() {
        // The title field's own WidgetAnimation, reached through the mixin interface.
        WidgetAnimation a = ((TypingStateHolder) title).typinganimation$animation();
    require(!a.lastFrameIdle() && TypingRenderer.statGlyphs > glyphMark,
        "Centered book title did not animate");

    Button cancel = client.gui.screen().children().stream()
        .filter(Button.class::isInstance)
        .map(Button.class::cast)
        .filter(b -> b.getMessage().getString()
            .equals(Component.translatable("gui.cancel").getString()))
        .findFirst()
        .orElseThrow();
    cancel.onPress(new KeyEvent(0, 0, 0));
    require(client.gui.screen() == bookScreen,
        "Signing Cancel did not restore the real editor");
        // The page is read again from the screen's children, so the length check below looks at
        // the widget the editor shows now, not the old reference.
        page = bookScreen.children().stream()
            .filter(MultiLineEditBox.class::isInstance)
            .map(MultiLineEditBox.class::cast)
            .findFirst()
            .orElseThrow();
    require(page.getValue().length() == 1_024,
        "Returning from signing lost the current page");
    // Both renderer and sound code record their first error, and both must still be null at the
    // end of the run.
    require(TypingRenderer.firstError == null && TypingSounds.firstError == null,
        "Book rendering/audio failed");
  }

  public static void cleanup() {
    // Each restore step is guarded, so cleanup also works after a prepare that failed partway; the
    // screen is restored only if the book screen was opened.
    if (previousConfig != null) ConfigManager.get().copyFrom(previousConfig);
    if (client != null && bookScreen != null) client.gui.setScreen(previousScreen);
    previousConfig = null;
    previousScreen = null;
    bookScreen = null;
    page = null;
    title = null;
  }

  /**
   * Builds a RemotePlayer with Unsafe.allocateInstance, which skips every constructor, so no level
   * or connection is needed and all fields keep default values. It then walks the class and its
   * superclasses and sets every GameProfile-typed field to a new profile with a random UUID and
   * the name "Typing Animation". The final require confirms that getName reads that name back.
   */
  public static Player fixtureOwner() throws Exception {
    Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
    Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    Object unsafe = unsafeField.get(null);
    Player owner = (Player) unsafeClass.getMethod("allocateInstance", Class.class)
        .invoke(unsafe, RemotePlayer.class);
    boolean profileSet = false;
    for (Class<?> c = RemotePlayer.class; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getType() == GameProfile.class) {
          f.setAccessible(true);
          f.set(owner, new GameProfile(UUID.randomUUID(), "Typing Animation"));
          profileSet = true;
        }
      }
    }
        require(profileSet && "Typing Animation".equals(owner.getName().getString()),
            "Book fixture owner is not initialized");
    return owner;
  }

  private static MultilineTextField textField() throws Exception {
    Field field = MultiLineEditBox.class.getDeclaredField("textField");
    field.setAccessible(true);
    return (MultilineTextField) field.get(page);
  }

  private static WidgetAnimation animation() {
        return ((TypingStateHolder) page).typinganimation$animation();
  }

  private static void type(Screen s, char c) {
        // The screen must report the character as handled, otherwise the step fails at once.
        require(s.charTyped(new CharacterEvent(c)), "Book input rejected");
  }

  private static void key(Screen s, int key, int keycode) {
    // The return value is ignored; each caller checks the resulting page text or animation state
    // instead.
    s.keyPressed(new KeyEvent(key, keycode, 0));
  }

  private static void require(boolean value, String message) {
    if (!value) throw new AssertionError(message);
  }
}
