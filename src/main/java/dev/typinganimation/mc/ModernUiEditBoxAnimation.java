/*
 * Routes EditBox text through the typing animation renderer when the Modern UI text layout API can
 * be opened. begin decides each frame whether to animate and keeps the GuiGraphics. drawFormatted
 * and drawPlain then send each text segment to TypingRenderer, returning NaN whenever they
 * decline. end advances the animation, draws ghosts and closes the frame. The graphics field is
 * the shared state between these calls, so a draw only proceeds after a begin that left the
 * animation active. The static native methods call Modern UI's drawText directly through method
 * handles.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.compat.ModernUiTextLayoutAccess;
import dev.typinganimation.mixin.GuiGraphicsAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix4f;

public final class ModernUiEditBoxAnimation {
	/**
	 * Non-null only from a begin that left the animation active until the next end or begin;
	 * canDraw rejects every draw while it is null.
	 */
	private GuiGraphics graphics;

	public void begin(EditBox box, WidgetAnimator animation, GuiGraphics g, Font font, String text,
			int displayPos, int cursor, int anchor) {
		// Cleared first so that an early return cannot leave an earlier frame's graphics for draw
		// to use.
		graphics = null;
		// A selection (cursor differs from anchor), a right-to-left default language, or a field
		// kind that is not enabled outside preview each turn animation off.
		if (cursor != anchor || Language.getInstance().isDefaultRightToLeft()
				|| !animation.preview && !FieldKind.isAnimated(animation.kind, ConfigManager.get())) {
			animation.disable();
			return;
		}
		if (LayoutApi.INSTANCE != null && ModernUiTextLayoutAccess.simpleText(text)) {
			EditBoxHooks.begin(box, animation, font, text, displayPos, cursor, anchor);
			// EditBoxHooks.begin may leave the animation inactive; graphics then stays null and
			// all draws decline.
			if (animation.active) {
				graphics = g;
			}
			return;
		}
		animation.disable();
	}

	public float drawFormatted(EditBox box, WidgetAnimator animation, FormattedCharSequence sequence,
			float x, float y, int color, boolean shadow,
			Matrix4f pose, MultiBufferSource buffer, Font.DisplayMode mode, int background, int light) {
		if (!canDraw(animation, pose, buffer, mode, background, light)) {
			return Float.NaN;
		}
		// The first segment of a frame starts at displayPos and later ones at cursorPos; the
		// post-increment means segment 0 reads displayPos and leaves segment at 1.
		int source = animation.segment++ == 0 ? animation.displayPos : animation.cursorPos;
		return draw(box, animation, sequence, x, y, color, shadow, source);
	}

	public float drawPlain(EditBox box, WidgetAnimator animation, String text, float x, float y, int color,
			boolean shadow, Matrix4f pose, MultiBufferSource buffer, Font.DisplayMode mode,
			int background, int light) {
		if (!canDraw(animation, pose, buffer, mode, background, light)) {
			return Float.NaN;
		}
		int source = animation.segment++ == 0 ? animation.displayPos : animation.cursorPos;
		FormattedCharSequence sequence =
				sink -> StringDecomposer.iterateFormatted(text, Style.EMPTY, sink);
		return draw(box, animation, sequence, x, y, color, shadow, source);
	}

	private boolean canDraw(WidgetAnimator animation, Matrix4f pose, MultiBufferSource buffer,
			Font.DisplayMode mode, int background, int light) {
		// The pose matrix and buffer source are compared by identity with the captured graphics,
		// so only draws aimed at that same target, in normal mode with no background and light
		// exactly 0xF000F0, are taken over.
		return graphics != null && animation.active && graphics.pose().last().pose() == pose
				&& ((GuiGraphicsAccessor) graphics).typinganimation$bufferSource() == buffer
				&& mode == Font.DisplayMode.NORMAL && background == 0 && light == 0xF000F0;
	}

	private float draw(EditBox box, WidgetAnimator animation, FormattedCharSequence sequence,
			float x, float y, int color, boolean shadow, int source) {
		// The renderer takes an int y, so a fractional y such as 4.5 returns NaN instead of being
		// truncated.
		if (!Float.isFinite(x) || !Float.isFinite(y) || y != (int) y) {
			return Float.NaN;
		}
		try {
			animation.shadow = shadow;
			return TypingRenderer.drawModernUiSequence(graphics, animation.font, sequence, x, (int) y,
					color, shadow, animation, source, LayoutApi.INSTANCE);
		} catch (ReflectiveOperationException failure) {
			// Clearing the shared layout API makes every later begin disable animation for all
			// boxes.
			LayoutApi.INSTANCE = null;
			animation.disable();
			return Float.NaN;
		} catch (RuntimeException failure) {
			TypingRenderer.fail(animation, box, failure);
			return Float.NaN;
		}
	}

	public void end(EditBox box, WidgetAnimator animation) {
		// Graphics is taken and cleared before any work, so a failure below still leaves the next
		// frame starting empty.
		GuiGraphics g = graphics;
		graphics = null;
		if (g == null || !animation.active) {
			return;
		}
		try {
			if (animation.animate(ConfigManager.get(), box.isFocused())) {
				TypingRenderer.drawGhosts(g, animation);
			}
		} catch (RuntimeException failure) {
			TypingRenderer.fail(animation, box, failure);
		} finally {
			// endFrame runs whether animate returned false, drew ghosts or threw.
			TypingRenderer.endFrame(animation, box);
		}
	}

	public static float nativeFormatted(Object renderer, FormattedCharSequence text, float x, float y,
			int color, boolean shadow, Matrix4f pose, MultiBufferSource buffer,
			Font.DisplayMode mode, int background, int light) {
		try {
			// invokeExact needs the exact call type, so the result is cast to float and the
			// receiver is passed as Object to match the adapted handle.
			return (float) NativeDraw.FORMATTED.invokeExact(renderer, text, x, y, color, shadow,
					pose, buffer, mode, background, light);
		} catch (Throwable failure) {
			throw nativeFailure(failure);
		}
	}

	public static float nativePlain(Object renderer, String text, float x, float y, int color,
			boolean shadow, Matrix4f pose, MultiBufferSource buffer, Font.DisplayMode mode,
			int background, int light) {
		try {
			return (float) NativeDraw.PLAIN.invokeExact(renderer, text, x, y, color, shadow,
					pose, buffer, mode, background, light);
		} catch (Throwable failure) {
			throw nativeFailure(failure);
		}
	}

	/**
	 * Runtime exceptions are returned unchanged, Errors are rethrown, and checked throwables are
	 * wrapped in an IllegalStateException.
	 */
	private static RuntimeException nativeFailure(Throwable failure) {
		if (failure instanceof RuntimeException runtime) {
			return runtime;
		}
		if (failure instanceof Error error) {
			throw error;
		}
		return new IllegalStateException("Modern UI text draw failed", failure);
	}

	private static final class NativeDraw {
		/**
		 * Both handles are resolved when this holder class first initializes; a failed lookup
		 * makes that initialization fail.
		 */
		private static final MethodHandle FORMATTED = find(FormattedCharSequence.class);
		private static final MethodHandle PLAIN = find(String.class);

		private static MethodHandle find(Class<?> textType) {
			try {
				Class<?> owner = Class.forName("icyllis.modernui.mc.text.ModernTextRenderer", false,
						ModernUiEditBoxAnimation.class.getClassLoader());
				MethodType type = MethodType.methodType(float.class, textType, float.class,
						float.class, int.class, boolean.class, Matrix4f.class, MultiBufferSource.class,
						Font.DisplayMode.class, int.class, int.class);
				// asType widens the receiver to Object so callers need no compile-time link to the
				// Modern UI class.
				return MethodHandles.publicLookup().findVirtual(owner, "drawText", type)
						.asType(type.insertParameterTypes(0, Object.class));
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException("Modern UI direct text renderer is unavailable", failure);
			}
		}
	}

	private static final class LayoutApi {
		private static ModernUiTextLayoutAccess INSTANCE = open();

		private static ModernUiTextLayoutAccess open() {
			try {
				return ModernUiTextLayoutAccess.open(FormattedCharSequence.class);
			} catch (ReflectiveOperationException | LinkageError expected) {
				return null;
			}
		}
	}
}
