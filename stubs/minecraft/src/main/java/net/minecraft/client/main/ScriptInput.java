// Stand-in for the player at the keyboard, mouse and screen (commands from a script or standard input), for Typing Animation's build and tests.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.HangingSignEditScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/**
 * One command per frame, each effect printed as "[script] ...". The end of the input quits. Keys
 * carry SDL scancodes and keycodes.
 */
public final class ScriptInput {
    private static final String END = "\u0000end";
    private static final Map<String, Integer> SCANCODES = Map.ofEntries(Map.entry("left", 80), Map.entry("right", 79),
            Map.entry("up", 82), Map.entry("down", 81), Map.entry("backspace", 42), Map.entry("delete", 76),
            Map.entry("home", 74), Map.entry("end", 77), Map.entry("pageup", 75), Map.entry("pagedown", 78),
            Map.entry("enter", 40), Map.entry("tab", 43), Map.entry("escape", 41));
    private static final Map<Integer, Integer> KEYCODES = Map.of(42, 8, 43, 9, 40, 13, 41, 27, 76, 127);

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private int waitFrames;
    private long sleepUntil;
    private int mouseX = -1;
    private int mouseY = -1;

    private ScriptInput() {
    }

    public static ScriptInput fromFile(Path script) throws IOException {
        ScriptInput input = new ScriptInput();
        input.lines.addAll(Files.readAllLines(script, StandardCharsets.UTF_8));
        input.lines.add(END);
        return input;
    }

    /** A daemon thread hands over the lines as they are typed, so the client keeps running meanwhile. */
    public static ScriptInput fromStandardInput() {
        ScriptInput input = new ScriptInput();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.lines.add(line);
            } catch (IOException e) {
                System.out.println("[script] standard input failed: " + e);
            }
            input.lines.add(END);
        }, "script-input");
        reader.setDaemon(true);
        reader.start();
        return input;
    }

    public int mouseX() {
        return mouseX;
    }

    public int mouseY() {
        return mouseY;
    }

    /** Runs the next command unless a wait or sleep is still running or nothing has arrived. */
    public void step(Minecraft minecraft) {
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        if (System.currentTimeMillis() < sleepUntil) return;
        String line = lines.poll();
        if (line == null) return;
        if (line == END) {
            System.out.println("[script] end of input");
            minecraft.stop();
            return;
        }
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        Screen before = minecraft.gui.screen();
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String argument = space < 0 ? "" : line.substring(space + 1);
        try {
            run(minecraft, command, argument);
        } catch (Exception e) {
            System.out.println("[script] " + line + " failed: " + e);
        }
        Screen after = minecraft.gui.screen();
        if (after != before) System.out.println("[script] screen: " + name(after));
    }

    private void run(Minecraft minecraft, String command, String argument) throws Exception {
        Screen screen = minecraft.gui.screen();
        if (screen == null && List.of("type", "click", "focus", "drop").contains(command)) {
            System.out.println("[script] " + command + " ignored: no screen is open");
            return;
        }
        switch (command) {
            case "open" -> open(minecraft, argument);
            case "type" -> {
                if (!minecraft.textInputManager().isActive()) {
                    System.out.println("[script] type ignored: text input is off");
                    return;
                }
                int accepted = 0;
                for (int codePoint : argument.codePoints().toArray()) {
                    if (screen.charTyped(new CharacterEvent(codePoint))) accepted++;
                }
                System.out.println("[script] type \"" + argument + "\": " + accepted + " of " + argument.codePointCount(0, argument.length()) + " accepted");
            }
            case "key" -> key(minecraft, argument);
            case "click" -> click(minecraft, screen, argument);
            case "focus" -> {
                GuiEventListener child = screen.children().get(Integer.parseInt(argument));
                screen.setFocused(child);
                System.out.println("[script] focus " + argument + ": " + describe(child));
            }
            case "drop" -> {
                Path path = Path.of(argument).toAbsolutePath().normalize();
                screen.onFilesDrop(List.of(path));
                System.out.println("[script] drop " + path);
            }
            case "wait" -> {
                waitFrames = Integer.parseInt(argument);
                System.out.println("[script] wait " + waitFrames + " frames");
            }
            case "sleep" -> {
                sleepUntil = System.currentTimeMillis() + Long.parseLong(argument);
                System.out.println("[script] sleep " + argument + " ms");
            }
            case "screenshot" -> {
                Path file = minecraft.gameDirectory.toPath().resolve("screenshots").resolve(argument).toAbsolutePath().normalize();
                Files.createDirectories(file.getParent());
                Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(), image -> {
                    try (NativeImage owned = image) {
                        owned.writeToFile(file);
                        System.out.println("[script] screenshot " + file + " (" + owned.getWidth() + "x" + owned.getHeight() + ")");
                    } catch (IOException e) {
                        System.out.println("[script] screenshot " + file + " failed: " + e);
                    }
                });
            }
            case "state" -> state(minecraft, screen);
            case "quit" -> {
                System.out.println("[script] quit");
                minecraft.stop();
            }
            default -> System.out.println("[script] unknown command: " + command);
        }
    }

    private void open(Minecraft minecraft, String what) throws Exception {
        Screen current = minecraft.gui.screen();
        Screen screen = switch (what) {
            case "none" -> null;
            case "title" -> new TitleScreen();
            case "options" -> new OptionsScreen(current, false);
            case "pause" -> new PauseScreen();
            case "chat" -> new ChatScreen();
            case "sign", "hanging_sign" -> sign(what.equals("hanging_sign"));
            case "book" -> new BookEditScreen(new RemotePlayer(new GameProfile(UUID.randomUUID(), "Player")), ItemStack.EMPTY,
                    InteractionHand.MAIN_HAND, new WritableBookContent(List.of(Filterable.passThrough(""))));
            default -> {
                if (!what.startsWith("class ")) throw new IllegalArgumentException("unknown screen " + what);
                Class<?> type = Class.forName(what.substring(6).strip(), true, Minecraft.class.getClassLoader());
                try {
                    Constructor<?> withParent = type.getConstructor(Screen.class);
                    yield (Screen) withParent.newInstance(current);
                } catch (NoSuchMethodException e) {
                    yield (Screen) type.getConstructor().newInstance();
                }
            }
        };
        minecraft.gui.setScreen(screen);
        System.out.println("[script] open " + what);
    }

    /** An oak sign at the origin with four empty lines; it has no world around it. */
    private static Screen sign(boolean hanging) {
        SignBlockEntity sign = new SignBlockEntity(hanging ? BlockEntityType.HANGING_SIGN : BlockEntityType.SIGN, BlockPos.ZERO,
                (hanging ? Blocks.OAK_HANGING_SIGN : Blocks.OAK_SIGN).defaultBlockState());
        return hanging ? new HangingSignEditScreen(sign, true, false) : new SignEditScreen(sign, true, false);
    }

    /** Without a screen, Escape opens the pause menu as in game. */
    private static void key(Minecraft minecraft, String spec) {
        String[] parts = spec.strip().split("\\+");
        Integer scancode = SCANCODES.get(parts[0]);
        if (scancode == null) throw new IllegalArgumentException("unknown key " + parts[0]);
        int modifiers = 0;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equals("shift")) modifiers |= 1;
            else if (parts[i].equals("ctrl")) modifiers |= 2;
            else throw new IllegalArgumentException("unknown modifier " + parts[i]);
        }
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            if (scancode == 41) minecraft.gui.setScreen(new PauseScreen());
            System.out.println("[script] key " + spec + (scancode == 41 ? ": pause menu" : ": ignored in game"));
            return;
        }
        boolean handled = screen.keyPressed(new KeyEvent(scancode, KEYCODES.getOrDefault(scancode, 0x40000000 | scancode), modifiers));
        System.out.println("[script] key " + spec + (handled ? ": handled" : ": not handled"));
    }

    /** Presses and releases the primary button over the middle of the first matching visible, active widget. */
    private void click(Minecraft minecraft, Screen screen, String label) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.active
                    && widget.getMessage().getString().startsWith(label)) {
                mouseX = widget.getX() + widget.getWidth() / 2;
                mouseY = widget.getY() + widget.getHeight() / 2;
                MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(1, 0));
                boolean taken = screen.mouseClicked(event, false);
                Screen now = minecraft.gui.screen();
                if (now != null) now.mouseReleased(event);
                System.out.println("[script] click " + describe(widget) + (taken ? "" : ": not taken"));
                return;
            }
        }
        System.out.println("[script] click: no visible, active widget labelled \"" + label + "\"");
    }

    private static void state(Minecraft minecraft, Screen screen) throws ReflectiveOperationException {
        if (screen == null) {
            System.out.println("[script] state: no screen (in game)");
            return;
        }
        System.out.println("[script] state " + name(screen) + " title=\"" + screen.getTitle().getString() + "\" "
                + screen.width + "x" + screen.height + " textInput=" + (minecraft.textInputManager().isActive() ? "on" : "off"));
        List<? extends GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++) System.out.println("[script]   " + i + ": " + describe(children.get(i)));
        GuiEventListener focused = screen.getFocused();
        if (focused instanceof EditBox box) {
            System.out.println("[script]   focused value=\"" + box.getValue() + "\" cursor=" + box.getCursorPosition());
        } else if (focused instanceof MultiLineEditBox box) {
            MultilineTextField field = (MultilineTextField) read(MultiLineEditBox.class, box, "textField");
            System.out.println("[script]   focused value=\"" + box.getValue() + "\" cursor=" + field.cursor());
        } else if (screen instanceof AbstractSignEditScreen) {
            int line = (int) read(AbstractSignEditScreen.class, screen, "line");
            String[] messages = (String[]) read(AbstractSignEditScreen.class, screen, "messages");
            Object helper = read(AbstractSignEditScreen.class, screen, "signField");
            int cursor = helper == null ? -1 : ((net.minecraft.client.gui.font.TextFieldHelper) helper).getCursorPos();
            System.out.println("[script]   sign lines=" + String.join("|", messages) + " line=" + line
                    + " value=\"" + messages[line] + "\" cursor=" + cursor);
        }
    }

    private static Object read(Class<?> owner, Object target, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static String describe(GuiEventListener child) {
        String text = child instanceof EditBox box ? "value=\"" + box.getValue() + "\""
                : child instanceof MultiLineEditBox box ? "value=\"" + box.getValue() + "\""
                : child instanceof AbstractWidget widget ? "\"" + widget.getMessage().getString() + "\"" : "";
        String type = child.getClass().getSimpleName().isEmpty() ? child.getClass().getName() : child.getClass().getSimpleName();
        if (!(child instanceof AbstractWidget widget)) return type + " " + text;
        return type + " " + text + " [" + widget.getX() + "," + widget.getY() + " "
                + widget.getWidth() + "x" + widget.getHeight() + "]" + (widget.isFocused() ? " focused" : "")
                + (widget.visible ? "" : " hidden") + (widget.active ? "" : " inactive");
    }

    private static String name(Screen screen) {
        return screen == null ? "none (in game)" : screen.getClass().getName();
    }
}
