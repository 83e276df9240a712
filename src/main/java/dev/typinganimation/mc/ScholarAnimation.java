/*
 * Animates text in a Scholar multiline editor widget, which it reaches only by reflection through
 * ScholarAccess, and moves the shared caret smoothly. On each frame, begin reads the editor value,
 * display lines and native cursor into fields; line swaps a matching line's native text draw for
 * an animated segment; caret draws the offset caret; end finishes the renderer frame. beforeInput
 * and afterInput bracket key handling to mark real edits and play sounds. Any reflective or
 * runtime failure sets failed for the rest of the instance's life, after which begin returns early
 * and native rendering is kept.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CursorBlinkState;
import dev.typinganimation.core.FieldAnimationState;
import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.TypingAnimationMod;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.compat.ScholarAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

/** Animates optional Scholar multiline book text and reuses the shared caret presentation. */
public final class ScholarAnimation {
	/**
	 * One display line taken from Scholar's cache: rendered is the formatted string used to match
	 * draw calls, plain is its unformatted text, start is its UTF-16 offset in value, and x and y
	 * are screen coordinates.
	 */
	private static final class Line {
		final String rendered;
		final String plain;
		final int start;
		final int x;
		final int y;
		final int width;

		Line(String rendered, String plain, int start, int x, int y, int width) {
			this.rendered = rendered;
			this.plain = plain;
			this.start = start;
			this.x = x;
			this.y = y;
			this.width = width;
		}
	}

	private final WidgetAnimation animation = new WidgetAnimation(FieldKind.MULTILINE);
	private final FieldAnimationState caretState = new FieldAnimationState();
	private final CursorBlinkState blink = new CursorBlinkState();
	private GuiGraphicsExtractor graphics;
	private AbstractWidget widget;
	private Font font;
	private Object editor;
	private String value = "";
	/**
	 * Value seen on the last animated frame; it is null after reset, which makes begin clear all
	 * animation state.
	 */
	private String previous;
	private String inputBefore;
	private final List<Line> lines = new ArrayList<>();
	/**
	 * Set by afterInput when accepted input changed the text, so the next value change in begin is
	 * animated instead of reset.
	 */
	private boolean pendingEdit;
	/**
	 * True only from a successful begin until the next begin or failure; line, caret and end do
	 * nothing while it is false.
	 */
	private boolean active;
	private boolean failed;
	private int cursor;
	private int cursorX;
	private int cursorY;
	private int cellWidth;
	private boolean selecting;
	private boolean atEnd;
	private boolean overflowCursor;
	private float caretDx;
	private float caretDy;
	private long elapsed;
	/**
	 * Public frame statistics; reset leaves them untouched.
	 */
	public long frames;
	public long animatedFrames;
	public long ghostFrames;
	public long caretGlides;
	public long verticalCaretGlides;

	public FieldAnimationState state() {
		return animation.state;
	}

	public boolean failed() {
		return failed || animation.failed;
	}

	/**
	 * Clears the animation, caret and blink state and any pending edit, but keeps failed and the
	 * counters.
	 */
	public void reset() {
		animation.resetAll();
		caretState.reset();
		blink.reset();
		previous = null;
		pendingEdit = false;
		active = false;
		inputBefore = null;
	}

	/** Resets visual state for every Scholar editor held by the given screen. */
	public static void resetPages(Object screen) {
		// Walks the screen class and its superclasses while they stay in the Scholar package and
		// resets every instance field holding a ScholarStateHolder; the first error is logged and
		// ends the walk.
		try {
			for (Class<?> type = screen.getClass(); type != null
					&& type.getName().startsWith("io.github.mortuusars.scholar."); type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers())) continue;
					field.setAccessible(true);
					Object candidate = field.get(screen);
					if (candidate instanceof ScholarStateHolder holder) {
						holder.typinganimation$scholarAnimation().reset();
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException failure) {
			TypingAnimationMod.LOGGER.warn("[typinganimation] Could not reset Scholar page animations", failure);
		}
	}

	public void beforeInput(Object owner) {
		try {
			inputBefore = ScholarAccess.plain(owner);
		} catch (ReflectiveOperationException | RuntimeException failure) {
			fail(failure);
		}
	}

	/**
	 * Consumes the snapshot taken by beforeInput; rejected input, a missing snapshot or a failed
	 * instance skips the check, and a sound plays only when the plain text really changed.
	 */
	public void afterInput(Object owner, boolean accepted, int key, boolean typed) {
		String before = inputBefore;
		inputBefore = null;
		if (!accepted || before == null || failed) return;
		try {
			String after = ScholarAccess.plain(owner);
			if (!before.equals(after)) {
				pendingEdit = true;
				TypingSounds.edited(before, after, FieldKind.MULTILINE, false);
			}
		} catch (ReflectiveOperationException | RuntimeException failure) {
			fail(failure);
		}
	}

	public void begin(Object owner, GuiGraphicsExtractor g) {
		active = false;
		graphics = g;
		if (failed) return;
		try {
			widget = (AbstractWidget) owner;
			TypingConfig cfg = ConfigManager.get();
			if (!FieldKind.isAnimated(FieldKind.MULTILINE, cfg)) {
				reset();
				return;
			}
			font = (Font) ScholarAccess.get(owner, "getFont");
			// Bidirectional fonts are not animated; state is reset and active stays false, so
			// Scholar draws natively.
			if (font.isBidirectional()) {
				reset();
				return;
			}
			editor = ScholarAccess.get(owner, "getEditor");
			value = ScholarAccess.plain(owner);
			// A value change that no accepted edit preceded resets all state instead of animating
			// it as typing.
			if (previous != null && !previous.equals(value) && !pendingEdit) {
				reset();
			}
			boolean edit = pendingEdit;
			pendingEdit = false;
			long now = AnimationClock.nowMs();
			if (previous == null) animation.resetAll();
			if (edit) animation.lastValue = null;
			TypingRenderer.beginMultiline(animation, owner, g, widget.getX(), widget.getY(), 0, value,
					widget.isFocused());
			animation.setClip(widget.getX(), widget.getY(), widget.getX() + widget.getWidth(),
					widget.getY() + widget.getHeight());
			blink.observe(value, now);
			previous = value;

			lines.clear();
			Object display = ScholarAccess.get(owner, "getDisplayCache");
			for (Object line : (List<?>) ScholarAccess.get(display, "getLines")) {
				String plain = (String) ScholarAccess.get(ScholarAccess.get(line, "getString"),
						"toStringWithoutFormatting");
				// Drop line breaks so the line text can be matched against the editor value.
				plain = plain.replace("\n", "");
				// Line starts and the cursor go through utf16Index so they can index value as a
				// Java string.
				int start = ScholarAccess.utf16Index(value, ScholarAccess.number(line, "firstCharIndex"));
				lines.add(new Line((String) ScholarAccess.get(line, "renderedString"), plain, start,
						widget.getX() + ScholarAccess.number(line, "x"), widget.getY() + ScholarAccess.number(line, "y"),
						ScholarAccess.number(line, "width")));
			}
			cursor = ScholarAccess.utf16Index(value, ScholarAccess.number(editor, "getCursorPos"));
			selecting = ScholarAccess.flag(editor, "isSelecting");
			atEnd = ScholarAccess.flag(editor, "isCursorAtEnd");
			Object nativeCursor = ScholarAccess.get(display, "getCursor");
			int localX = nativeCursor.getClass().getField("x").getInt(nativeCursor);
			int localY = nativeCursor.getClass().getField("y").getInt(nativeCursor);
			cursorX = widget.getX() + localX;
			cursorY = widget.getY() + localY;
			// The cursor sits at the end but its native row lies below the widget's bottom, so the
			// caret is moved to the end of the last line. Example: height 100, lineHeight 9,
			// localY 95 gives 104 > 100.
			overflowCursor = atEnd && localY + font.lineHeight > widget.getHeight() && !lines.isEmpty();
			if (overflowCursor) {
				Line last = lines.get(lines.size() - 1);
				cursorX = last.x + last.width;
				cursorY = last.y;
			}
			caretState.beginFrame(now, widget.getX(), widget.getY(), 0);
			// The caret glides only when not selecting and, if onlyWhenFocused is set, only when
			// focused; otherwise SNAP, with smoothCursor off, places it directly.
			caretState.sync("", !selecting && (!cfg.onlyWhenFocused || widget.isFocused()), cfg);
			TypingConfig caretCfg = (!selecting && (!cfg.onlyWhenFocused || widget.isFocused())) ? cfg : SNAP;
			// Stored as offsets from the native position and added back in caret.
			caretDx = caretState.caretX(cursorX, caretCfg) - cursorX;
			caretDy = caretState.caretY(cursorY, caretCfg) - cursorY;
			if (caretDx != 0f || caretDy != 0f) caretGlides++;
			if (caretDy != 0f) verticalCaretGlides++;
			// The block width is that of the code point under the cursor, using charCount to take
			// a whole surrogate pair, or of "_" at the end, and never less than 1. Example: cursor
			// 3 in "abc" is the end, so "_" is measured.
			cellWidth = cursor >= value.length() ? Math.max(1, font.width("_"))
					: Math.max(1, font.width(value.substring(cursor, cursor
							+ Character.charCount(value.codePointAt(cursor)))));
			// Milliseconds since Scholar's last action, clamped at 0; caret uses this for the
			// blink phase.
			elapsed = Math.max(0, System.currentTimeMillis() - ScholarAccess.lastActionTime(owner));
			active = true;
			frames++;
			if (!animation.state.isIdle(cfg)) animatedFrames++;
		} catch (ReflectiveOperationException | RuntimeException failure) {
			fail(failure);
		}
	}

	private static final TypingConfig SNAP = snapConfig();

	private static TypingConfig snapConfig() {
		TypingConfig c = TypingConfig.defaults();
		c.smoothCursor = false;
		return c;
	}

	public String line(Font f, String rendered, int x, int y, int textColor, boolean shadow) {
		if (!active || rendered == null || rendered.isEmpty()) return rendered;
		try {
			for (Line line : lines) {
				// A draw matches only by exact position and rendered string, and only while the
				// line's text still lies at its recorded start in value, so stale cache lines fall
				// back to native drawing.
				if (line.x == x && line.y == y && line.rendered.equals(rendered)
						&& value.startsWith(line.plain, line.start)) {
					FormattedCharSequence sequence =
							sink -> StringDecomposer.iterateFormatted(rendered, Style.EMPTY, sink);
					// Returns "" when the animated segment drew the line, so the native call
					// prints nothing; otherwise the original text is drawn.
					return TypingRenderer.formattedMultilineSegment(animation, widget, f, sequence,
							line.plain, line.start, x, y, textColor, shadow) ? "" : rendered;
				}
			}
		} catch (RuntimeException failure) {
			fail(failure);
		}
		return rendered;
	}

	public boolean caret(Object owner, int color) {
		if (!active || graphics == null || !widget.isFocused() || selecting) return false;
		try {
			TypingConfig cfg = ConfigManager.get();
			// Native blink input: solid for the first 200 ms after an action, then on for 300 ms
			// of every 600. Example: elapsed 750 gives 150, so on; elapsed 1000 gives 400, so off.
			boolean visible = blink.visible(elapsed <= 200 || elapsed % 600 <= 300, elapsed,
					AnimationClock.nowMs(), cfg, true);
			// A hidden caret still returns true, the same as a drawn one.
			if (!visible) return true;
			int x = Math.round(cursorX + caretDx);
			int y = Math.round(cursorY + caretDy);
			int tinted = blink.tint(color);
			// When CursorAppearance draws nothing, a fallback is drawn: "<" at the end when the
			// cursor overflows, "_" at the end otherwise, or a 1-pixel bar within the text.
			if (!CursorAppearance.draw(graphics, cfg, x, y - 1, font.lineHeight + 1, cellWidth, tinted, !atEnd)) {
				int resolved = CursorAppearance.color(cfg, tinted);
				if (atEnd) graphics.text(font, overflowCursor ? "<" : "_", x, y, resolved, false);
				else graphics.fill(x, y - 1, x + 1, y + font.lineHeight, resolved);
			}
			return true;
		} catch (RuntimeException failure) {
			fail(failure);
			return false;
		}
	}

	public void end(Object owner) {
		if (!active) return;
		try {
			if (animation.state.ghostCount() > 0) ghostFrames++;
			TypingRenderer.end(animation, owner, font, false);
			caretState.endFrame();
		} catch (RuntimeException failure) {
			fail(failure);
		}
	}

	/**
	 * Logs only the first failure; failed never clears, so every later frame of this instance uses
	 * native rendering.
	 */
	private void fail(Throwable failure) {
		if (!failed) {
			TypingAnimationMod.LOGGER.warn(
					"[typinganimation] Scholar text API changed; retaining native book rendering", failure);
		}
		failed = true;
		active = false;
	}
}
