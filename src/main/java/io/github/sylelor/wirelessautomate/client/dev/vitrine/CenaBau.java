/*
 * Builds the storage-chest showcase steps. montar sets up the chest on the server with the
 * crafting upgrade, a piston recipe in its grid and stock items, and puts a compacting upgrade in
 * the player's inventory. The appended steps then move the camera toward the chest, open it, take
 * crafted pistons, install the compacting upgrade, switch it to COMPRESS and feed iron nuggets
 * while recording. Clicks go through the player's game mode against the open StorageListMenu, and
 * cursor targets are read from slot positions when each step runs. tela, centro, clique and
 * inventario all assume a StorageListScreen is the current screen.
 */
package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChains;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * O Baú com a Mesa e a Compactação: tira os pistões da grade, põe o upgrade da Compactação e
 * mostra as pepitas de ferro chegando no modo COMPRESS.
 */
final class CenaBau {

  /**
   * Scene name, also used as the name of the single recording.
   */
  static final String NOME = "bau";

  /** Tempo de viagem do cursor e pausa depois de um clique. */
  private static final long IR_MS = 330;
  private static final long DEPOIS_MS = 220;

  private CenaBau() {}

  static void passos(List<DevEndToEnd.Step> steps, int y) {
    Supplier<BlockPos> bau = () -> Palco.base(y);
    steps.add(Palco.montar(NOME, nivel -> montar(nivel, bau.get()), bau));
    // The floor uses the same offset (0, -1, 2) as the plaza built in montar.
    Palco.chao(steps, NOME, () -> bau.get().offset(0, -1, 2), 22.0);
    // All three points are built from the chest position: alvo is the block centre, olho is 2
    // above it on the +z side, and longe is farther out on +x and +z.
    Supplier<double[]> olho = () -> new double[] {bau.get().getX() + .5, bau.get().getY() + 2, bau.get().getZ() + 3.2};
    Supplier<double[]> alvo = () -> new double[] {bau.get().getX() + .5, bau.get().getY() + .5, bau.get().getZ() + .5};
    Supplier<double[]> longe = () -> new double[] {bau.get().getX() + 4.2, bau.get().getY() + 2.6, bau.get().getZ() + 5.6};
    // Starts far away and waits until the camera is at longe before recording.
    steps.add(Passos.ate("câmera no Baú", () -> Camera.saltar(longe.get(), alvo.get()), () -> Camera.em(longe.get())));
    steps.add(Passos.esperar(1200));
    // Recording starts before the approach, so the move toward the chest is part of the take.
    steps.add(Gravador.iniciar(NOME));
    // A câmera se aproxima do Baú em linha reta, sempre mirando nele.
    steps.add(Camera.mover(1700, t -> Camera.entre(new double[][] {longe.get(), alvo.get()}, new double[][] {olho.get(), alvo.get()}, t)));
    steps.add(Passos.esperar(1500));
    steps.add(Palco.usar("abrir o Baú", bau, () -> Minecraft.getInstance().screen instanceof StorageListScreen));
    steps.add(Cursor.centralizar());
    // Espera a aba da Mesa aberta com o pistão no slot de resultado.
    steps.add(Passos.ate("a Mesa com o pistão",
        () -> tela().upgradePanels().openKind() == ChestUpgradeItem.Kind.CRAFTING
            && ((StorageListMenu) tela().getMenu()).slots.get(ChestUpgradeSlots.RESULT).getItem().is(Items.PISTON)));
    steps.add(Passos.esperar(500));
    // Pega dois pistões do resultado.
    for (int i = 0; i < 2; i++) {
      // Two passes, so the result slot is picked from twice before the stack on the cursor is put
      // away.
      steps.add(Cursor.ir(() -> centro(ChestUpgradeSlots.RESULT), IR_MS));
      steps.add(Passos.esperar(100));
      steps.add(Passos.agir("pegar o pistão", () -> clique(ChestUpgradeSlots.RESULT, ClickType.PICKUP)));
      steps.add(Passos.esperar(DEPOIS_MS));
    }
    // inventario(5) resolves to player inventory slot 14, where the pistons are dropped.
    steps.add(Cursor.ir(() -> centro(inventario(5)), IR_MS));
    steps.add(Passos.esperar(100));
    steps.add(Passos.agir("guardar os pistões", () -> clique(inventario(5), ClickType.PICKUP)));
    steps.add(Passos.esperar(DEPOIS_MS));
    // inventario(0) resolves to inventory slot 9, where montar put the compacting upgrade.
    steps.add(Cursor.ir(() -> centro(inventario(0)), IR_MS));
    steps.add(Passos.agir("pegar o upgrade da Compactação", () -> clique(inventario(0), ClickType.PICKUP)));
    // 37 is a raw menu index, unlike the indexes resolved through inventario.
    steps.add(Cursor.ir(() -> centro(37), IR_MS));
    steps.add(Passos.agir("pôr o upgrade da Compactação", () -> clique(37, ClickType.PICKUP)));
    steps.add(Passos.esperar(DEPOIS_MS));
    // Tab 1 is clicked, and the next step waits until the open panel is the compacting one.
    Cursor.tocar(steps, () -> tela().upgradePanels().tabCenter(1), IR_MS, DEPOIS_MS);
    steps.add(Passos.ate("aba da Compactação", () -> tela().upgradePanels().openKind() == ChestUpgradeItem.Kind.COMPACTING));
    // The rules already target iron ingots, so choosing COMPRESS is the only change made in the
    // screen.
    Cursor.tocar(steps, () -> tela().upgradePanels().modeCenter(CompactingMode.COMPRESS), IR_MS, 100);
    // O servidor despeja pepitas de ferro no Baú enquanto a Compactação trabalha.
    steps.add(Passos.durante("pepitas chegando", 1800, t -> pepitas(bau.get())));
    // Closes the take that started before the camera approach.
    steps.add(Gravador.parar());
  }

  // ===========================================================================================
  // A tela
  // ===========================================================================================
  private static StorageListScreen tela() {
    return (StorageListScreen) Minecraft.getInstance().screen;
  }

  /**
   * Slot x and y are the top-left corner of a 16-pixel slot, relative to the GUI, so adding the
   * GUI origin and 8 gives the centre on screen; for example, slot (8, 18) with origin (100, 50)
   * gives (116, 76).
   */
  private static int[] centro(int slot) {
    Slot s = ((StorageListMenu) tela().getMenu()).slots.get(slot);
    return new int[] {tela().getGuiLeft() + s.x + 8, tela().getGuiTop() + s.y + 8};
  }

  /**
   * Button 0 with the menu's containerId sends the click to the server for this menu, as a player
   * click would.
   */
  private static void clique(int slot, ClickType tipo) {
    Minecraft mc = Minecraft.getInstance();
    mc.gameMode.handleInventoryMouseClick(
        ((StorageListMenu) tela().getMenu()).containerId, slot, 0, tipo, mc.player);
  }

  /**
   * Acha o índice do menu pelo slot do inventário principal do jogador, não pelo índice bruto.
   */
  private static int inventario(int n) {
    // The player Inventory numbers its hotbar 0–8 and its main slots from 9, so n = 0 matches
    // container slot 9. The menu index is found by scanning, and an exception is thrown when no
    // slot matches.
    var slots = ((StorageListMenu) tela().getMenu()).slots;
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).container instanceof Inventory
          && slots.get(i).getContainerSlot() == 9 + n) {
        return i;
      }
    }
    throw new IllegalStateException("sem o slot " + n + " do inventário");
  }

  /**
   * Call counter for pepitas; it is static, so its phase carries over from one run of the scene to
   * the next.
   */
  private static int tique;

  private static void pepitas(BlockPos bau) {
    // Nove pepitas a cada seis chamadas.
    if (tique++ % 6 != 0) return;
    // With post-increment, the calls made while the counter is 0, 6, 12 and so on insert, and the
    // other five of each six return early.
    var s = Minecraft.getInstance().getSingleplayerServer();
    // The insert is queued on the server thread, where the block entity is read.
    s.execute(() -> chest(s, bau).storage().insert(new ItemStack(Items.IRON_NUGGET), 9, false));
  }

  /**
   * Casts the block entity at the position, so the position must hold the storage chest.
   */
  private static StorageChestBlockEntity chest(MinecraftServer server, BlockPos pos) {
    return (StorageChestBlockEntity) server.overworld().getBlockEntity(pos);
  }

  // ===========================================================================================
  // A montagem
  // ===========================================================================================
  private static void montar(ServerLevel nivel, BlockPos base) {
    // Plaza of 9 by 8 centred one block below the chest and 2 blocks toward +z, matching the floor
    // step.
    Palco.praca(nivel, base.offset(0, -1, 2), 9, 8);
    // AllTheModium quando estiver carregado; senão Esmeralda.
    var tier = RouterTier.ALLTHEMODIUM.loaded() ? RouterTier.ALLTHEMODIUM : RouterTier.EMERALD;
    // The tier is set as a block-state property when the chest is placed.
    nivel.setBlockAndUpdate(base, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
        .setValue(RouterBlock.TIER, tier));
    // Read right after placement so the upgrades and storage can be filled in the same call.
    var bau = (StorageChestBlockEntity) nivel.getBlockEntity(base);
    var ranhuras = bau.upgrades();

    // O upgrade da Compactação desligado, com o ferro já escolhido como alvo.
    var upgCompactacao = new ItemStack(ModItems.COMPACTING_UPGRADE.get());
    // The upgrade starts with mode OFF but with its target already set to the iron ingot chain, so
    // the nugget feed has nothing to compact until COMPRESS is chosen on screen.
    upgCompactacao.set(ModDataComponents.COMPACTING_RULES.get(), CompactingRules.DEFAULT
        .withMode(CompactingMode.OFF)
        .withTarget(CompactingChains.get().chainOf(Items.IRON_INGOT), Items.IRON_INGOT));
    // Takes the first connected player; with no players online, get(0) throws.
    var inv = nivel.getServer().getPlayerList().getPlayers().get(0).getInventory();
    // Upgrade slot 0 gets the crafting upgrade; the compacting upgrade is installed later through
    // the screen.
    ranhuras.setUpgrade(0, new ItemStack(ModItems.CRAFTING_UPGRADE.get()));
    // O upgrade da Compactação vai para o primeiro slot do inventário principal do jogador.
    inv.setItem(9, upgCompactacao);

    // Pairs of item and count; each count is unboxed as Integer and widened to long for insert.
    Object[][] itens = {{Items.OAK_PLANKS, 9}, {Items.COBBLESTONE, 2000}, {Items.IRON_INGOT, 27},
        {Items.REDSTONE, 40}, {Items.GOLD_INGOT, 20}, {Items.STICK, 32}, {Items.TORCH, 48}};
    for (Object[] it : itens) bau.storage().insert(new ItemStack((Item) it[0]), (long) (Integer) it[1], false);

    // A receita do pistão na grade 3×3 da Mesa (índices planos).
    Item[] mesa = {Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS, Items.COBBLESTONE, Items.IRON_INGOT,
        Items.COBBLESTONE, Items.COBBLESTONE, Items.REDSTONE, Items.COBBLESTONE};
    // Flat index i is row i / 3 and column i % 3, so index 4, the centre, holds the iron ingot and
    // the top row is planks.
    for (int i = 0; i < mesa.length; i++) ranhuras.grid().set(i, new ItemStack(mesa[i]));
    // Called once after all nine grid slots have been set, not once per slot.
    ranhuras.changed();
  }

}
