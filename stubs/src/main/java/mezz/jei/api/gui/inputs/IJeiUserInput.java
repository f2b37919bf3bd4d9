// Stand-in for JEI's IJeiUserInput: a click or key press given to recipe input handlers.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

public interface IJeiUserInput {
    InputConstants.Key getKey();

    double getMouseX();

    double getMouseY();

    /** True when JEI only asks whether the input would be handled. */
    boolean isSimulate();
}
