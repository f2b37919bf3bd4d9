package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.network.ConfigReloadListener;

import net.minecraft.gametest.framework.GameTestHelper;

/** Apoio dos testes do roteador que mexem no config. */
public final class RouterGameTests {

    private RouterGameTests() {}

    /**
     * Passa só depois que o arquivo do config recarregou, para o teste seguinte no mesmo lote
     * não ler o config ainda no meio da gravação. {@code reloadsBefore} é a contagem lida antes
     * das mudanças.
     */
    static void succeedAfterReload(GameTestHelper helper, int reloadsBefore) {
        helper.succeedWhen(() -> helper.assertTrue(ConfigReloadListener.fileReloads() > reloadsBefore,
                "o config ainda não recarregou"));
    }
}
