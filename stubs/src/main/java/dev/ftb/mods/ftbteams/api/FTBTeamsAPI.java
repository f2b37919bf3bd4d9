// Stand-in for FTB Teams' FTBTeamsAPI: the entry point to the team manager.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.data.MemoryTeamManager;

import net.neoforged.fml.ModList;

public final class FTBTeamsAPI {
    public static final String MOD_ID = "ftbteams";

    private static final API INSTANCE = new API() {
        @Override
        public boolean isManagerLoaded() {
            return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        }

        @Override
        public TeamManager getManager() {
            if (!isManagerLoaded()) throw new IllegalStateException("FTB Teams is not loaded");
            return MemoryTeamManager.INSTANCE;
        }
    };

    private FTBTeamsAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public interface API {
        /** True while the server runs with FTB Teams loaded. */
        boolean isManagerLoaded();

        TeamManager getManager();
    }
}
