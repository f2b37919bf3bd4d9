// Stand-in for AE2's ICraftingRequester: a machine that receives the output of the jobs it asked for.
package appeng.api.networking.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;

public interface ICraftingRequester extends IActionHost {
    /** Takes crafted output; returns how much was taken. */
    long insertCraftedItems(AEKey what, long amount, Actionable mode);
}
