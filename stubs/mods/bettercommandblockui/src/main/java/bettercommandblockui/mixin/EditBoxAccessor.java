// Stand-in for Better Command Block UI's EditBox accessor mixin, for Typing Animation's build and tests.
package bettercommandblockui.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The command field reads the edit box state it inherits but cannot see. */
@Mixin(EditBox.class)
public interface EditBoxAccessor {
    @Accessor("font")
    Font getFont();

    /** The selection's other end; the cursor itself when nothing is selected. */
    @Accessor("highlightPos")
    int getHighlightPos();

    /** Util.getMillis() when the caret's blink last restarted. */
    @Accessor("focusedTime")
    long getFocusedTime();
}
