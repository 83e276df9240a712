/*
 * Rewires a Modern UI EditBox render handler after the mod's EditBoxMixin has been merged into the
 * same class. postApply looks up the merged begin, end, text and plain hook methods. When the
 * current text hook is missing it falls back to legacy variants and switches to direct mode. It
 * then finds the handler merged from Modern UI's mixin by its descriptor and MixinMerged
 * annotation and hands it to install. install checks the expected draw-call counts and a single
 * RETURN before changing anything, then inserts the begin call at entry, redirects matched draw
 * calls to static bridges and inserts the end call before the return. Only after that succeeds is
 * the hooked method's false constant flipped to true.
 */
package dev.typinganimation.compat;

import dev.typinganimation.core.TypingAnimationMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

public final class ModernUiMixinPlugin implements IMixinConfigPlugin {
    /**
     * Dotted class name, matched against the mixin value of a MixinMerged annotation.
     */
    private static final String MODERN_EDIT_BOX =
        "icyllis.modernui.mc.text.mixin.MixinEditBox";
    /**
     * Internal slash-separated name, matched against MethodInsnNode.owner in direct mode.
     */
    private static final String MODERN_RENDERER =
        "icyllis/modernui/mc/text/ModernTextRenderer";
    /**
     * Annotation descriptor, compared with AnnotationNode.desc when identifying merged handlers.
     */
    private static final String MERGED =
        Type.getDescriptor(MixinMerged.class);

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Every mixin in the config is applied; this plugin only acts afterwards, in postApply.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
        String targetClassName,
        ClassNode targetClass,
        String mixinClassName,
        IMixinInfo mixinInfo
    ) {
    }

    @Override
    public void postApply(
        String targetClassName,
        ClassNode target,
        String mixinClassName,
        IMixinInfo mixinInfo
    ) {
        // Only the mixin that merges the typinganimation$ hook methods into the target needs
        // post-processing.
        if (!mixinClassName.equals("dev.typinganimation.mixin.EditBoxMixin")) {
            return;
        }
        var beginHook = method(target, "typinganimation$modernUiBegin");
        var endHook = method(target, "typinganimation$modernUiEnd");
        var text = method(target, "typinganimation$modernUiText");
        var plain = method(target, "typinganimation$modernUiPlainText");
        // Direct mode matches the Modern UI renderer's drawText calls instead of calls on the
        // bridge's first parameter type.
        var direct = text == null;
        if (direct) {
            text = method(target, "typinganimation$modernUiLegacyText");
            plain = method(target, "typinganimation$modernUiLegacyPlainText");
        }
        var hooked = method(target, "typinganimation$modernUiHooked");
        // Missing hooks leave the class unchanged and the hooked flag false; plain may still be
        // null here, and install then expects different counts.
        if (beginHook == null || endHook == null || text == null || hooked == null) {
            return;
        }
        // Checked before any rewrite, so a hooked method of unexpected shape aborts without
        // touching the handler.
        var falseInsn = falseConstant(hooked);
        if (falseInsn == null) {
            return;
        }

        // The handler must take the begin hook's first parameter, then int, int, float and
        // CallbackInfo, and return void; the ALOAD 1 in install relies on that first parameter.
        var arguments = Type.getArgumentTypes(beginHook.desc);
        var expected = Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {
            arguments[0],
            Type.INT_TYPE,
            Type.INT_TYPE,
            Type.FLOAT_TYPE,
            Type.getObjectType("org/spongepowered/asm/mixin/injection/callback/CallbackInfo")
        });
        // Only the first handler matching both descriptor and annotation is processed; the method
        // returns after it whether or not install succeeded.
        for (var handler : target.methods) {
            if (handler.desc.equals(expected) && isModernUiHandler(handler)) {
                // install returns false before mutating anything, so on the warning path the
                // handler keeps its original drawing.
                if (!install(target, handler, beginHook, endHook, text, plain, direct)) {
                    TypingAnimationMod.LOGGER.warn(
                        "[typinganimation] Unrecognized Modern UI EditBox renderer; leaving its drawing intact"
                    );
                } else {
                    // Make the hooked flag method return true once the handler is rewired.
                    hooked.instructions.set(falseInsn, new InsnNode(Opcodes.ICONST_1));
                    TypingAnimationMod.LOGGER.info(
                        "[typinganimation] Modern UI EditBox renderer connected"
                    );
                }
                return;
            }
        }
    }

    private static boolean install(
        ClassNode target,
        MethodNode handler,
        MethodNode beginHook,
        MethodNode endHook,
        MethodNode text,
        MethodNode plain,
        boolean direct
    ) {
        // Required match counts: direct mode needs 2 text and 4 plain calls, a plain bridge 2 and
        // 3, no plain bridge 3 and 0. Direct mode therefore needs a plain bridge, since an empty
        // plainDraws never equals 4.
        var expectedText = direct ? 2 : plain == null ? 3 : 2;
        var expectedPlain = direct ? 4 : plain == null ? 0 : 3;
        var draws = drawCalls(handler, text, target.name, direct);
        var plainDraws = plain == null ? List.<MethodInsnNode>of() :
            drawCalls(handler, plain, target.name, direct);
        if (draws.size() != expectedText || plainDraws.size() != expectedPlain) {
            return false;
        }
        var returns = new ArrayList<AbstractInsnNode>();
        for (var node = handler.instructions.iterator(); node.hasNext();) {
            var next = node.next();
            if (next.getOpcode() == Opcodes.RETURN) {
                returns.add(next);
            }
        }
        // The end hook goes before the sole RETURN; with several exits, or none, some paths would
        // skip it, so such handlers are rejected.
        if (returns.size() != 1) {
            return false;
        }

        // Entry call passing this and the handler's first parameter (local 1) to the private begin
        // hook; insert places it before all existing instructions.
        var begin = new InsnList();
        begin.add(new VarInsnNode(Opcodes.ALOAD, 0));
        begin.add(new VarInsnNode(Opcodes.ALOAD, 1));
        begin.add(new MethodInsnNode(
            Opcodes.INVOKESPECIAL,
            target.name,
            beginHook.name,
            beginHook.desc,
            false
        ));
        handler.instructions.insert(begin);

        // The nodes collected earlier stay valid after the insertion because ASM instruction lists
        // keep node identity.
        for (var draw : draws) {
            replaceDraw(target, handler, draw, text);
        }
        // Only the first plain match is redirected, and in direct mode also the second; the
        // remaining matches keep their original drawing.
        if (plain != null) {
            replaceDraw(target, handler, plainDraws.get(0), plain);
        }
        if (direct) {
            replaceDraw(target, handler, plainDraws.get(1), plain);
        }

        var end = new InsnList();
        end.add(new VarInsnNode(Opcodes.ALOAD, 0));
        end.add(new MethodInsnNode(
            Opcodes.INVOKESPECIAL,
            target.name,
            endHook.name,
            endHook.desc,
            false
        ));
        handler.instructions.insertBefore(returns.get(0), end);
        // The entry code needs two stack slots, and each redirected call pushes one extra
        // reference on top of its arguments.
        handler.maxStack = Math.max(2, handler.maxStack + 1);
        return true;
    }

    /**
     * Collects INVOKEVIRTUAL calls in handler that the bridge can stand in for. Example: a bridge
     * (A, B, C, Owner)R yields descriptor (B, C)R, matched on owner A, or in direct mode on the
     * Modern UI renderer's drawText. The list is empty when the bridge has fewer than three
     * parameters or does not end with the target type.
     */
    private static List<MethodInsnNode> drawCalls(
        MethodNode handler,
        MethodNode bridge,
        String owner,
        boolean direct
    ) {
        var arguments = Type.getArgumentTypes(bridge.desc);
        if (arguments.length < 3 || !arguments[arguments.length - 1].equals(Type.getObjectType(owner))) {
            return List.of();
        }
        // The bridge takes the draw receiver first and the edit box last; the call in between matches.
        var descriptor = Type.getMethodDescriptor(
            Type.getReturnType(bridge.desc),
            Arrays.copyOfRange(arguments, 1, arguments.length - 1)
        );
        var draw = direct ? MODERN_RENDERER : arguments[0].getInternalName();
        var matches = new ArrayList<MethodInsnNode>();
        for (var node = handler.instructions.iterator(); node.hasNext();) {
            var next = node.next();
            if (next instanceof MethodInsnNode method &&
                method.getOpcode() == Opcodes.INVOKEVIRTUAL &&
                method.owner.equals(draw) &&
                method.desc.equals(descriptor) &&
                (!direct || method.name.equals("drawText"))) {
                matches.add(method);
            }
        }
        return matches;
    }

    // Appends the edit box as last argument and redirects the call to the static bridge.
    private static void replaceDraw(
        ClassNode target,
        MethodNode handler,
        MethodInsnNode draw,
        MethodNode bridge
    ) {
        // The stack already holds the receiver and arguments; pushing this completes the bridge's
        // parameter list, and INVOKESTATIC consumes all of it.
        handler.instructions.insertBefore(draw, new VarInsnNode(Opcodes.ALOAD, 0));
        handler.instructions.set(draw, new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            target.name,
            bridge.name,
            bridge.desc,
            false
        ));
    }

    /**
     * Returns the first method with that name regardless of descriptor, or null when none exists.
     */
    private static MethodNode method(ClassNode owner, String name) {
        for (var method : owner.methods) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        return null;
    }

    // Finds the constant of a method whose body is exactly "return false".
    private static AbstractInsnNode falseConstant(MethodNode method) {
        AbstractInsnNode constant = null;
        for (var node = method.instructions.iterator(); node.hasNext();) {
            var instruction = node.next();
            // Labels, line numbers and frames have negative opcodes and are skipped.
            if (instruction.getOpcode() < 0) {
                continue;
            }
            // Any other real instruction, or an ICONST_0 not directly followed by IRETURN, makes
            // the shape unrecognized and yields null.
            if (constant == null && instruction.getOpcode() == Opcodes.ICONST_0) {
                constant = instruction;
            } else if (constant != null && instruction.getOpcode() == Opcodes.IRETURN) {
                return constant;
            } else {
                return null;
            }
        }
        return null;
    }

    // A non-static method merged from Modern UI's EditBox mixin.
    private static boolean isModernUiHandler(MethodNode handler) {
        // Static methods are excluded because install loads this from local 0.
        if (handler.visibleAnnotations == null || (handler.access & Opcodes.ACC_STATIC) != 0) {
            return false;
        }
        for (var annotation : handler.visibleAnnotations) {
            if (MERGED.equals(annotation.desc) && annotation.values != null) {
                // ASM stores annotation values as alternating name and value entries, hence the
                // step of two.
                for (var i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if ("mixin".equals(annotation.values.get(i)) &&
                        MODERN_EDIT_BOX.equals(annotation.values.get(i + 1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
