package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Passos comuns a todas as suítes: abrir e fechar telas, trocar a língua, segurar o Shift. */
final class E2eSteps {

    private E2eSteps() {
    }

    /** Usa o bloco (de mão vazia ou com o que estiver nela) até a tela dele abrir. */
    static DevEndToEnd.Step open(String name, Supplier<BlockPos> pos) {
        return new DevEndToEnd.Step(name, 20_000, () -> E2eUi.useOn(pos.get()), () -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen != null) {
                return DevEndToEnd.stepTicks >= 2;
            }
            // The use packet can be lost while the chunk is still arriving; the use is retried
            // every second until a screen opens.
            if (DevEndToEnd.stepTicks > 0 && DevEndToEnd.stepTicks % 20 == 0) {
                E2eUi.useOn(pos.get());
            }
            return false;
        }, () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen) + " em " + pos.get().toShortString());
    }

    /** Fecha a tela aberta e espera nenhuma. */
    static DevEndToEnd.Step close(String name) {
        return new DevEndToEnd.Step(name, 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen != null) {
                minecraft.screen.onClose();
            }
        }, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen != null && DevEndToEnd.stepTicks % 20 == 19) {
                minecraft.setScreen(null);
            }
            return minecraft.screen == null;
        }, () -> "ainda aberta: " + DevEndToEnd.describe(Minecraft.getInstance().screen));
    }

    /** Troca a língua do cliente e recarrega os textos. */
    static DevEndToEnd.Step language(String code) {
        return new DevEndToEnd.Step("língua " + code, 120_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.getLanguageManager().setSelected(code);
            minecraft.options.languageCode = code;
            minecraft.reloadResourcePacks();
        }, () -> code.equals(Minecraft.getInstance().getLanguageManager().getSelected())
                && DevEndToEnd.stepTicks >= 5, () -> "língua " + Minecraft.getInstance().getLanguageManager().getSelected());
    }

    static DevEndToEnd.Step shift(boolean down) {
        return shift(down ? "Shift pressionado" : "Shift solto", down);
    }

    /** Segura (ou solta) o Shift: a tecla do jogador, o agachar no servidor e as marcas das telas. */
    static DevEndToEnd.Step shift(String name, boolean down) {
        return new DevEndToEnd.Step(name, 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.options.keyShift.setDown(down);
            minecraft.player.setShiftKeyDown(down);
            StorageListScreen.e2eShift = down;
            RangeRowButtons.e2eShift = down;
            TvEditorTab.e2eShift = down;
            UUID id = minecraft.player.getUUID();
            E2eWorld.onServer(server -> {
                var player = server.getPlayerList().getPlayer(id);
                if (player != null) {
                    player.setShiftKeyDown(down);
                }
                return null;
            });
        }, () -> Minecraft.getInstance().player.isShiftKeyDown() == down,
                () -> "agachado " + Minecraft.getInstance().player.isShiftKeyDown());
    }
}
