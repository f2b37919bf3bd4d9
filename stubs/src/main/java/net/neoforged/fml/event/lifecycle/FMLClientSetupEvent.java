// Stand-in for FML's FMLClientSetupEvent: client setup, posted on the mod bus by the host's client side.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
