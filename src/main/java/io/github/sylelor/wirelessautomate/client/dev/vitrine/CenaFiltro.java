package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.dev.E2eUi;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.filter.ItemRule;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Cena do filtro: abre o roteador sobre a fornalha, leva itens do
 * inventario ao filtro, escolhe uma tag do minerio e monta uma regra de
 * durabilidade, com o cursor conduzindo cada clique.
 */
final class CenaFiltro {
    static final String NOME = "filtro";

    private static final String CHAVE = "gui.wirelessautomate.filter.";
    /**
     * Tempo do cursor ate o alvo.
     */
    private static final long IR_MS = 300;
    /**
     * Margem depois do clique, pra dar tempo da tela reagir antes do proximo passo.
     */
    private static final long DEPOIS_MS = 200;

    private CenaFiltro() {
    }

    static void passos(List<DevEndToEnd.Step> lista, int indice) {
        Supplier<BlockPos> base = () -> Palco.base(indice);
        /* O roteador fica em cima da fornalha. */
        Supplier<BlockPos> roteador = () -> base.get().offset(0, 1, 0);

        lista.add(Palco.montar("filtro", nivel -> montar(nivel, base.get()), roteador));
        Palco.chao(lista, "filtro", () -> base.get().offset(0, -1, 2), 24);

        // mira is a single array that alvo overwrites and returns on every call, so a caller that
        // keeps it will see later values.
        double[] mira = new double[3];
        Supplier<double[]> olho = () -> new double[] {
                base.get().getX() + 3.4, base.get().getY() + 2.4, base.get().getZ() + 3.6 };
        Supplier<double[]> alvo = () -> {
            mira[0] = base.get().getX() + 0.5;
            mira[1] = base.get().getY() + 1.2;
            mira[2] = base.get().getZ() + 0.5;
            return mira;
        };
        Supplier<double[]> longe = () -> new double[] {
                base.get().getX() + 5.0, base.get().getY() + 3.0, base.get().getZ() + 5.4 };
        lista.add(Passos.ate("câmera na fornalha",
                () -> Camera.saltar(longe.get(), alvo.get()),
                () -> Camera.em(longe.get())));
        lista.add(Passos.esperar(1200));
        lista.add(Gravador.iniciar("filtro"));

        // The camera moves from the far point to the eye point while still aimed at the router
        // above the furnace.
        lista.add(Camera.mover(1800,
                t -> Camera.entre(
                        new double[][]{longe.get(), alvo.get()},
                        new double[][]{olho.get(), alvo.get()}, t)));
        lista.add(Passos.esperar(1900));

        lista.add(Palco.usar("abrir o roteador", roteador,
                () -> Minecraft.getInstance().screen instanceof RouterScreen));

        /* Clica em "Editar" no painel do roteador, tentando de novo a cada
        1,5 s (medidos por nanoTime) ate a tela do filtro abrir. */
        long[] ultimo = new long[1];
        lista.add(Passos.ate("abrir o filtro", () -> {
            if (Minecraft.getInstance().screen instanceof FilterScreen) return true;
            // The timer is only updated when a RouterScreen is open, so with any other screen it
            // retries on the next poll.
            if (System.nanoTime() - ultimo[0] <= 1_500_000_000L) return false;
            Screen atual = Minecraft.getInstance().screen;
            if (atual instanceof RouterScreen tela) {
                ultimo[0] = System.nanoTime();
                // Syncs before reading the panel, so editCenter reflects the current state.
                tela.syncNow();
                int[] editar = tela.panel().editCenter();
                // A null centre means no click this round, but the timer has already been set, so
                // the next try waits 1.5 s.
                if (editar != null) E2eUi.click(tela, editar[0], editar[1]);
            }
            return false;
        }));
        lista.add(Passos.esperar(400));

        lista.add(Cursor.centralizar());

        /* Shift + clique leva tres itens do inventario ao filtro. Cada slot e
        achado na tela atual, no momento do passo. */
        for (int i = 0; i < 3; i++) {
            // Copied into a final variable so the lambdas capture the loop index.
            final int slot = i;
            lista.add(Cursor.ir(() -> inventario(slot), IR_MS));
            lista.add(Passos.esperar(100));
            lista.add(Passos.agir("Shift + clique", () -> {
                Minecraft jogo = Minecraft.getInstance();
                // QUICK_MOVE is a shift-click; it takes the slot's index in the menu, not its
                // inventory index.
                jogo.gameMode.handleInventoryMouseClick(
                        tela().getMenu().containerId,
                        indiceDo(slot), 0, ClickType.QUICK_MOVE, jogo.player);
            }));
            lista.add(Passos.esperar(200));
        }

        /* Aba Tags: inspeciona o minerio, escolhe a tag dele e a adiciona. */
        Cursor.tocar(lista, () -> botao("tab.tags"), IR_MS, DEPOIS_MS);
        lista.add(Passos.ate("aba Tags", () -> tela().tab() == FilterScreen.Tab.TAGS));

        // Slot 9 is where montar puts the raw iron, which is the item inspected next.
        lista.add(Cursor.ir(() -> inventario(0), IR_MS));
        lista.add(Passos.agir("inspecionar o minério",
                () -> tela().previewInspect(new ItemStack(Items.RAW_IRON))));
        lista.add(Passos.ate("tags do minério",
                () -> tela().candidateLabels().contains("#c:raw_materials")));
        // indexOf cannot return -1 here, because the previous step waited for the label to be
        // present.
        Cursor.tocar(lista, () -> tela().candidateCenter(
                tela().candidateLabels().indexOf("#c:raw_materials")), IR_MS, DEPOIS_MS);
        Cursor.tocar(lista, () -> botao("tags.add.action"), IR_MS, 500);

        /* Aba Regra: durabilidade abaixo de 50%. */
        Cursor.tocar(lista, () -> botao("tab.rule"), IR_MS, DEPOIS_MS);
        lista.add(Passos.agir("regra: durabilidade abaixo de 50%",
                () -> tela().previewRule(
                        ItemRule.EMPTY.withDurability(
                                Optional.of(new ItemRule.Durability(false, 50))))));
        lista.add(Passos.esperar(900));
        lista.add(Gravador.parar());
    }

    private static FilterScreen tela() {
        return (FilterScreen) Minecraft.getInstance().screen;
    }

    /**
     * Centro do botao visivel da tela aberta, achado pela chave da sua traducao.
     */
    private static int[] botao(String sufixo) {
        for (var filho : tela().children()) {
            if (filho instanceof AbstractWidget w && w.visible
                    && w.getMessage().getContents() instanceof TranslatableContents c
                    && c.getKey().equals(CHAVE + sufixo)) {
                // Integer halves give the pixel centre; for example, x 100 with width 40 gives
                // 120.
                return new int[]{w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2};
            }
        }
        // Fails if no visible widget has the key, such as when the expected tab is not shown.
        throw new IllegalStateException("sem o botão " + sufixo);
    }

    /**
     * O slot do menu que mostra o slot 9 + n do inventario do jogador,
     * procurado pelo container e nao pela ordem interna do menu.
     */
    private static Slot slotDo(int n) {
        for (var slot : tela().getMenu().slots) {
            // Player inventory slots 9 and up are the ones montar fills, so n = 0..2 reaches raw
            // iron, gold and copper.
            if (slot.container instanceof Inventory && slot.getContainerSlot() == 9 + n) {
                return slot;
            }
        }
        throw new IllegalStateException("sem o slot " + n);
    }

    private static int indiceDo(int n) {
        return tela().getMenu().slots.indexOf(slotDo(n));
    }

    /**
     * Centro do slot de inventario do jogador na tela aberta.
     */
    private static int[] inventario(int n) {
        Slot slot = slotDo(n);
        // Adding 8 (half of a 16-pixel slot) points at the centre; for example, slot.x 8 gives
        // guiLeft + 16.
        return new int[]{tela().getGuiLeft() + slot.x + 8, tela().getGuiTop() + slot.y + 8};
    }

    private static void montar(ServerLevel nivel, net.minecraft.core.BlockPos b) {
        /* Rede do primeiro jogador, fornalha com o roteador em cima e o
        inventario pronto pra cena. */
        net.minecraft.server.MinecraftServer servidor = nivel.getServer();
        Palco.praca(nivel, b.offset(0, -1, 2), 9, 8);
        // Uses the first online player and throws if nobody is connected.
        java.util.UUID dono = servidor.getPlayerList().getPlayers().get(0).getUUID();
        java.util.UUID rede = NetworkSavedData.get(servidor)
                .create(dono, "Smelting Line").id();

        Fabrica.fornalha(nivel, b);
        Fabrica.roteador(servidor, b, rede, "Furnace", PortMode.EXTRACT);

        /* Minerios, uma picareta gasta (70% de dano) e uma espada. */
        Inventory inventario = servidor.getPlayerList().getPlayer(dono).getInventory();
        // Cleared first, so only the five items below are in the inventory.
        inventario.clearContent();
        inventario.setItem(9, new ItemStack(Items.RAW_IRON, 64));
        inventario.setItem(10, new ItemStack(Items.RAW_GOLD, 64));
        inventario.setItem(11, new ItemStack(Items.RAW_COPPER, 64));
        ItemStack picareta = new ItemStack(Items.DIAMOND_PICKAXE);
        // Multiplies before dividing to avoid truncating 7/10 to 0; with a max damage of 1561 this
        // gives 10927 / 10 = 1092.
        picareta.setDamageValue(picareta.getMaxDamage() * 7 / 10);
        inventario.setItem(12, picareta);
        inventario.setItem(13, new ItemStack(Items.DIAMOND_SWORD));
    }
}
