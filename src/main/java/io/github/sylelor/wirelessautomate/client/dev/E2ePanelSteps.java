/*
 * Builds the end-to-end steps for the router screen: the face panel, the filter card slot, the
 * chunk loader upgrade slot and the side buttons for an attached block. Each method appends Step
 * objects to the caller's list. Each Step pairs an action with a check and a failure message, and
 * the check compares client state (screen, menu snapshot) with the server's router through
 * onServer. Later steps depend on earlier ones. One-element arrays carry values from one step's
 * action to the following steps' checks, and several steps put back faces they changed. The two
 * slot helpers scan the menu from index 2 to find the inventory slot holding an item.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.chunk.ChunkLoadState;
import io.github.sylelor.wirelessautomate.chunk.RouterChunkLoader;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.Step;
import io.github.sylelor.wirelessautomate.client.router.ModeCycle;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.capture;
import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.clipCheck;
import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.stepTicks;
import static io.github.sylelor.wirelessautomate.client.dev.E2eRouterSteps.clickFace;
import static io.github.sylelor.wirelessautomate.client.dev.E2eRouterSteps.clickMode;
import static io.github.sylelor.wirelessautomate.client.dev.E2eRouterSteps.clickPanel;
import static io.github.sylelor.wirelessautomate.client.dev.E2eRouterSteps.clickSide;
import static io.github.sylelor.wirelessautomate.client.dev.E2eRouterSteps.panel;
import static io.github.sylelor.wirelessautomate.client.dev.E2eRouterSteps.routerScreen;
import static io.github.sylelor.wirelessautomate.client.dev.E2eUi.click;
import static io.github.sylelor.wirelessautomate.client.dev.E2eUi.moveMouse;
import static io.github.sylelor.wirelessautomate.client.dev.E2eWorld.onServer;
import static io.github.sylelor.wirelessautomate.client.dev.E2eWorld.router;

/**
 * Os passos do teste ponta a ponta do painel de faces do roteador. Cada passo consulta a
 * tela atual.
 */
final class E2ePanelSteps {
    private E2ePanelSteps(){}
    /**
     * Appends the panel steps in running order. They share the selected face and the UP item face
     * of routerB, so reordering them breaks the before/after comparisons.
     */
    static void panelSteps(List<Step> steps){
        // The player id is read once, when the steps are built, and reused by the server-side menu
        // checks.
        UUID playerId=Minecraft.getInstance().player.getUUID();
        // Abre a tela larga e confere que o layout largo encaixa na janela.
        steps.add(new Step("painel: largura de abertura",20_000,
            ()->routerScreen().previewResize(420,240),
            ()->routerScreen().wideLayout()&&routerScreen().size()[0]==Math.min(420,routerScreen().width-8),
            ()->"tamanho "+Arrays.toString(routerScreen().size())));
        // Botão de prioridade. Aperta o + e confere no servidor e na tela.
        int[] priority=new int[1];
        // The action selects UP and stores its server priority before pressing +. The check then
        // needs priority+1 on the server, in the menu snapshot and in the panel snapshot (for
        // example 3 becomes 4 in all three).
        steps.add(new Step("painel: prioridade + sem Mais",20_000,()->{
            clickFace(Direction.UP);
            // Read on the server after the face is selected. The one-element array exists because
            // the lambda cannot assign a local, and later steps reuse the value.
            priority[0]=onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).priority());
            clickPanel(panel().priorityCenter(1),"o + da prioridade");
        },()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).priority())==priority[0]+1
            &&routerScreen().getMenu().snapshot().face(ResourceType.ITEM,Direction.UP).priority()==priority[0]+1
            &&panel().snapshot().face(ResourceType.ITEM,Direction.UP).priority()==priority[0]+1,
            ()->"prioridade no servidor "+onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).priority())+", antes "+priority[0]));
        // Pressing - must bring both the server and the menu snapshot back to the value stored by
        // the previous step, so this step only passes if the + step ran first.
        steps.add(new Step("painel: prioridade de volta pelo -",20_000,
            ()->clickPanel(panel().priorityCenter(-1),"o - da prioridade"),
            ()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).priority())==priority[0]
            &&routerScreen().getMenu().snapshot().face(ResourceType.ITEM,Direction.UP).priority()==priority[0],
            ()->"prioridade "+routerScreen().getMenu().snapshot().face(ResourceType.ITEM,Direction.UP).priority()));
        // Botão do cubo. O clique avança pelo ciclo do modo ([ModeCycle]); o clique direito volta.
        PortMode[] cubeBefore=new PortMode[1];
        // Stores the server mode of the UP face. A left click on the cube face must then move it
        // to ModeCycle.next of that value, on the server and in the panel snapshot.
        steps.add(new Step("cubo: clique avança o modo",20_000,()->{
            cubeBefore[0]=onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).mode());
            clickPanel(panel().faceCenter(Direction.UP),"a face de cima");
        },()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).mode())==ModeCycle.next(cubeBefore[0])
            &&panel().snapshot().face(ResourceType.ITEM,Direction.UP).mode()==ModeCycle.next(cubeBefore[0]),
            ()->"modo no servidor "+onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).mode())+", antes "+cubeBefore[0]));
        // Mouse button 1 is the right button. The check expects the mode stored in cubeBefore
        // again, which undoes the previous step.
        steps.add(new Step("cubo: clique direito volta o modo",20_000,()->{
            int[] c=panel().faceCenter(Direction.UP);
            routerScreen().mouseClicked(c[0],c[1],1);
        },()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).mode())==cubeBefore[0]
            &&panel().snapshot().face(ResourceType.ITEM,Direction.UP).mode()==cubeBefore[0],
            ()->"modo no servidor "+onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).mode())+", esperava "+cubeBefore[0]));
        // Copiar e Colar levam a face de cima para o Leste, que o teste zera antes.
        steps.add(new Step("cubo: Copiar e Colar levam a face inteira",20_000,()->{
            // EAST is set to NONE on the server first, so the later Paste check can see the copied
            // mode arrive there.
            onServer(server->{router(server,E2eWorld.routerB).setMode(ResourceType.ITEM,Direction.EAST,PortMode.NONE);return null;});
            clickPanel(panel().copyCenter(),"o Copiar");
            // Troca para a face Leste antes de colar.
            panel().selectFace(Direction.EAST);
        },()->routerScreen().panel().face()==Direction.EAST&&stepTicks>=2,()->"face "+routerScreen().panel().face()));
        // The clipboard still holds the UP face copied in the previous step, so EAST must end with
        // the mode stored in cubeBefore.
        steps.add(new Step("cubo: Colar",20_000,()->clickPanel(panel().pasteCenter(),"o Colar"),
            ()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.EAST).mode())==cubeBefore[0],
            ()->"modo colado "+onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.EAST).mode())+", esperava "+cubeBefore[0]));
        // Limpar pede confirmação. Em dois cliques zera as faces do tipo.
        steps.add(new Step("cubo: Limpar em dois cliques",20_000,()->{
            // Both clicks happen in the same action: the first only arms the confirmation and the
            // second runs it.
            clickPanel(panel().clearCenter(),"o Limpar");
            clickPanel(panel().clearCenter(),"o Limpar de novo");
        },()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.EAST).mode())==PortMode.NONE
            &&onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).mode())==PortMode.NONE,
            ()->"Limpar não zerou as faces do tipo"));
        // Puts the cleared UP face back to its earlier mode directly on the server and selects UP
        // again in the panel. The check waits for the panel snapshot to show the restored mode.
        steps.add(new Step("cubo: o estado de antes",20_000,()->{
            onServer(server->{router(server,E2eWorld.routerB).setMode(ResourceType.ITEM,Direction.UP,cubeBefore[0]);return null;});
            panel().selectFace(Direction.UP);
        },()->panel().snapshot().face(ResourceType.ITEM,Direction.UP).mode()==cubeBefore[0],
            ()->"modo de cima "+panel().snapshot().face(ResourceType.ITEM,Direction.UP).mode()));
        // Botão do redstone abre a lista.
        steps.add(new Step("painel: abrir a lista do redstone",20_000,
            ()->clickPanel(panel().redstoneCenter(),"o redstone"),
            ()->panel().redstoneRowCenter(RedstoneMode.HIGH)!=null&&stepTicks>=2,
            ()->"lista do redstone fechada"));
        // The capture is taken while the redstone list opened by the previous step is still
        // showing.
        steps.add(capture("1h-painel-redstone"));
        // HIGH and then IGNORE are each chosen through the list, so the loop leaves the UP face on
        // IGNORE.
        for(RedstoneMode mode:new RedstoneMode[]{RedstoneMode.HIGH,RedstoneMode.IGNORE}){
            // Reabre a lista se ela estiver fechada antes de escolher a linha do modo.
            steps.add(new Step("painel: lista do redstone para "+mode,20_000,()->{
                // redstoneRowCenter returns null while the list is closed. The list is still open
                // for HIGH, but choosing a row closes it (the check below needs !popupOpen), so
                // for IGNORE it is opened again.
                if(panel().redstoneRowCenter(mode)==null)clickPanel(panel().redstoneCenter(),"o redstone");
            },()->panel().redstoneRowCenter(mode)!=null&&stepTicks>=2,
            ()->"lista do redstone fechada"));
            steps.add(new Step("painel: redstone "+mode,20_000,
                ()->clickPanel(panel().redstoneRowCenter(mode),"a linha "+mode+" do redstone"),
                ()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,Direction.UP).redstone())==mode
                &&routerScreen().getMenu().snapshot().face(ResourceType.ITEM,Direction.UP).redstone()==mode
                &&!panel().popupOpen(),
                ()->"redstone na tela "+routerScreen().getMenu().snapshot().face(ResourceType.ITEM,Direction.UP).redstone()));
        }
        // O mouse sobre uma face do visor a destaca sem clique; o clique a escolhe no painel.
        int[]viewPoint=new int[2];
        // Set by the hover check and read by the click step, which must land on the same face.
        Direction[]viewFace=new Direction[1];
        steps.add(new Step("painel: mouse numa face do visor",20_000,()->{
            // Traz o visor ao ângulo padrão antes de procurar a face.
            RouterScreen screen=routerScreen();
            // The view is reset to its default angle first, so the SOUTH face point is taken after
            // the framing and stays valid for the click.
            screen.previewViewDefault();
            // O ponto é consultado depois do enquadramento.
            int[]point=screen.previewViewFaceCenter(Direction.SOUTH);
            // The point is stored so the next step clicks exactly where the mouse hovered.
            viewPoint[0]=point[0];
            viewPoint[1]=point[1];
            moveMouse(point[0],point[1]);
        },()->{
            // The hovered face is recorded on every poll. The step only passes once a face is
            // hovered that differs from the panel's current face, so the click that follows proves
            // a real change.
            viewFace[0]=routerScreen().viewHoveredFace();
            return stepTicks>=3&&viewFace[0]!=null&&viewFace[0]!=panel().face();
        },()->"face sob o mouse no visor "+routerScreen().viewHoveredFace()+", no painel "+panel().face()));
        // A click at the stored point must update the panel, the client menu and the server-side
        // menu of this player to the hovered face.
        steps.add(new Step("painel: clicar no visor escolhe a face no cubo",20_000,
            ()->click(routerScreen(),viewPoint[0],viewPoint[1]),
            ()->panel().face()==viewFace[0]
            &&routerScreen().getMenu().selectedFace()==viewFace[0]
            &&onServer(server->{AbstractContainerMenu menu=server.getPlayerList().getPlayer(playerId).containerMenu;
                return menu instanceof RouterMenu routerMenu&&routerMenu.selectedFace()==viewFace[0];}),
            ()->"face no painel "+panel().face()+", esperada "+viewFace[0]));
        steps.add(capture("1i-painel-visor-sincronizado"));
        // A rede por face: escolher um modo não dá rede a uma face sem rede.
        Direction west=Direction.WEST;
        // These hold the WEST face's mode and network before the test, and the last step of this
        // part writes them back.
        PortMode[]modeBefore=new PortMode[1];
        UUID[]networkBefore=new UUID[1];
        // A face Oeste volta ao que era no fim desta parte.
        steps.add(new Step("painel rede explícita: face sem modo e sem rede",20_000,
            ()->onServer(server->{
                RouterBlockEntity router=router(server,E2eWorld.routerB);
                modeBefore[0]=router.face(ResourceType.ITEM,west).mode();
                networkBefore[0]=router.faceNetwork(ResourceType.ITEM,west);
                // WEST is set to NONE with no network, while the player's active network is set to
                // mainNetwork. So a network exists that could be assigned, but the face has none.
                router.configureFace(ResourceType.ITEM,west,PortMode.NONE,0,RedstoneMode.IGNORE);
                router.setFaceNetwork(ResourceType.ITEM,west,null);
                NetworkSavedData.get(server).setActiveNetwork(playerId,E2eWorld.mainNetwork);
                return null;
            }),
            ()->{RouterSnapshot.FaceView v=routerScreen().getMenu().snapshot().face(ResourceType.ITEM,west);
                // An empty Optional in the snapshot is the client's view of a face network that is
                // null on the server.
                return v.mode()==PortMode.NONE&&v.network().isEmpty();},
            ()->"face na tela "+routerScreen().getMenu().snapshot().face(ResourceType.ITEM,west)));
        // Choosing Extract must set the mode without attaching the active network. UP still has a
        // network, which shows that networks exist, and PanelNotices.current() must be null, so no
        // notice is shown.
        steps.add(new Step("painel rede explícita: Extrai mantém a face sem rede",20_000,
            ()->{clickFace(west);clickMode(PortMode.EXTRACT);},
            ()->onServer(server->router(server,E2eWorld.routerB).face(ResourceType.ITEM,west).mode()==PortMode.EXTRACT
                    &&router(server,E2eWorld.routerB).faceNetwork(ResourceType.ITEM,west)==null
                    &&router(server,E2eWorld.routerB).faceNetwork(ResourceType.ITEM,Direction.UP)!=null)
                &&routerScreen().getMenu().snapshot().network(ResourceType.ITEM,west).isEmpty()
                &&PanelNotices.current()==null,
            ()->"rede no servidor "+onServer(server->router(server,E2eWorld.routerB).faceNetwork(ResourceType.ITEM,west))));
        steps.add(clipCheck("painel rede explícita: face sem rede"));
        steps.add(capture("1k-painel-escolha-a-rede"));
        // Writes back the saved mode and network. Priority 0 and IGNORE are written too, because
        // configureFace takes all three.
        steps.add(new Step("painel rede explícita: a face volta ao que era",20_000,
            ()->onServer(server->{RouterBlockEntity router=router(server,E2eWorld.routerB);
                router.configureFace(ResourceType.ITEM,west,modeBefore[0],0,RedstoneMode.IGNORE);
                router.setFaceNetwork(ResourceType.ITEM,west,networkBefore[0]);return null;}),
            ()->routerScreen().getMenu().snapshot().face(ResourceType.ITEM,west).mode()==modeBefore[0]
                    &&routerScreen().getMenu().snapshot().network(ResourceType.ITEM,west).equals(Optional.ofNullable(networkBefore[0])),
            ()->"face na tela "+routerScreen().getMenu().snapshot().face(ResourceType.ITEM,west)));
        // A janela volta ao tamanho mínimo.
        steps.add(new Step("painel: de volta ao mínimo",20_000,()->routerScreen().previewResize(300,240),
            ()->routerScreen().size()[0]==300&&routerScreen().size()[1]==240,
            ()->"tamanho "+Arrays.toString(routerScreen().size())));
    }

    // Um cartão de filtro vai do inventário para o slot da face Norte.
    static void cardSteps(List<Step> steps){
        // The card storage is read by RelativeSide, while filterSet takes the absolute
        // Direction.NORTH. This value lets the final check read the card back from the same place.
        RelativeSide north=RelativeSide.fromAbsolute(Direction.UP,0,Direction.NORTH);
        steps.add(new Step("cartão no inventário",20_000,()->{
            UUID playerId=Minecraft.getInstance().player.getUUID();
            onServer(server->{
                ItemStack card=new ItemStack(ModItems.FILTER_CARD.get());
                // A single diamond entry in a whitelist means diamond passes and stone fails, and
                // the slot check below tests exactly that.
                FilterCardItem.setContents(card,new FilterCardItem.Contents(ResourceType.ITEM,new Filter(
                    Filter.ListMode.WHITELIST,false,
                    List.of(new FilterEntry.ItemEntry(new ItemStack(Items.DIAMOND),0)))));
                // The card is put into inventory slot 0 on the server. The step waits until the
                // client menu shows it in one of the scanned slots.
                server.getPlayerList().getPlayer(playerId).getInventory().setItem(0,card);
                return null;});
        },()->inventoryCardSlot()!=null,()->"cartão no slot "+inventoryCardSlot()));
        steps.add(new Step("face Norte",20_000,()->clickFace(Direction.NORTH),
            ()->{UUID playerId=Minecraft.getInstance().player.getUUID();
                // The check needs both the client and the server menu to have NORTH and the ITEM
                // type selected, because the card slot belongs to that face and type.
                return routerScreen().getMenu().selectedFace()==Direction.NORTH&&onServer(server->{
                    AbstractContainerMenu menu=server.getPlayerList().getPlayer(playerId).containerMenu;
                    return menu instanceof RouterMenu routerMenu&&routerMenu.selectedFace()==Direction.NORTH
                        &&routerMenu.selectedType()== ResourceType.ITEM;});},
            ()->"seleção na tela "+routerScreen().getMenu().selectedFace()));
        // Pega o cartão com um clique e o solta no slot 0 do menu.
        steps.add(new Step("cartão no slot da face",20_000,()->{
            RouterScreen screen=routerScreen();
            Slot from=inventoryCardSlot();
            // Throwing makes the step fail at once instead of clicking empty slots.
            if(from==null)throw new DevEndToEnd.StepFailure("o cartão sumiu do inventário");
            // Slot x and y are the slot's top-left corner relative to the GUI, and the 16-pixel
            // slot's centre is 8 pixels in. The first click picks the card up and the second
            // places it.
            click(screen,screen.getGuiLeft()+from.x+8,screen.getGuiTop()+from.y+8);
            Slot to=screen.getMenu().getSlot(0);
            click(screen,screen.getGuiLeft()+to.x+8,screen.getGuiTop()+to.y+8);
        },()->onServer(server->{
            RouterBlockEntity router=router(server,E2eWorld.routerB);
            return FilterCardItem.isCard(router.card(ResourceType.ITEM,north,0))
                    &&router.filterSet(ResourceType.ITEM,Direction.NORTH).testItem(new ItemStack(Items.DIAMOND))
                    &&!router.filterSet(ResourceType.ITEM,Direction.NORTH).testItem(new ItemStack(Items.STONE));
            })
            &&routerScreen().getMenu().getSlot(0).hasItem()
            &&routerScreen().getMenu().getCarried().isEmpty()
            &&inventoryCardSlot()==null,
            ()->"servidor "+onServer(server->router(server,E2eWorld.routerB).card(ResourceType.ITEM,north,0).toString())
                +", slot na tela "+routerScreen().getMenu().getSlot(0).getItem()
                +", na mão "+routerScreen().getMenu().getCarried()));
        steps.add(capture("6-cartao-no-slot"));
    }

    // O upgrade de carregar chunk entra pelo clique no slot de upgrade e sai com Shift + clique.
    static void chunkUpgradeSteps(List<Step> steps){
        steps.add(new Step("upgrade no inventário",20_000,()->{
            UUID playerId=Minecraft.getInstance().player.getUUID();
            onServer(server->{
                // Inventory slot 1 is used, so the upgrade does not replace the card placed in
                // slot 0.
                server.getPlayerList().getPlayer(playerId).getInventory()
                    .setItem(1,new ItemStack(ModItems.CHUNK_LOADER_UPGRADE.get()));
                return null;});
        },()->inventoryUpgradeSlot()!=null,()->"upgrade no slot "+inventoryUpgradeSlot()));
        steps.add(new Step("upgrade no slot de upgrade",20_000,()->{
            RouterScreen screen=routerScreen();
            Slot from=inventoryUpgradeSlot();
            if(from==null)throw new DevEndToEnd.StepFailure("o upgrade sumiu do inventário");
            click(screen,screen.getGuiLeft()+from.x+8,screen.getGuiTop()+from.y+8);
            // 38 é o índice do slot de upgrade no menu.
            int[] to=screen.previewSlotCenter(RouterMenu.UPGRADE_SLOT);
            click(screen,to[0],to[1]);
        },()->{UUID playerId=Minecraft.getInstance().player.getUUID();
            return onServer(server->{RouterBlockEntity router=router(server,E2eWorld.routerB);
                // The upgrade must record this player as its owner, the state must be ACTIVE, and
                // the overworld must hold a ticket for the router's chunk.
                return router.hasChunkUpgrade()&&playerId.equals(router.upgradeOwner())
                    &&router.chunkLoadState()==ChunkLoadState.ACTIVE
                    &&RouterChunkLoader.hasTicket(server.overworld(),E2eWorld.routerB,ChunkPos.asLong(E2eWorld.routerB));})
               &&routerScreen().getMenu().getSlot(RouterMenu.UPGRADE_SLOT).hasItem()
               &&routerScreen().getMenu().snapshot().chunkLoad()==ChunkLoadState.ACTIVE
               &&routerScreen().getMenu().getCarried().isEmpty();},
            ()->"servidor "+onServer(server->router(server,E2eWorld.routerB).upgrade()+" "+router(server,E2eWorld.routerB).chunkLoadState())
                +", tela "+routerScreen().getMenu().snapshot().chunkLoad()
                +", na mão "+routerScreen().getMenu().getCarried()));
        // The mouse is held over the upgrade slot. The capture runs inside the check, only after
        // stepTicks reaches 6, and the check then returns true so the image is taken once.
        steps.add(new Step("captura 7-upgrade-no-slot",20_000,
            ()->{int[]center=routerScreen().previewSlotCenter(RouterMenu.UPGRADE_SLOT);moveMouse(center[0],center[1]);},
            ()->{
                if(stepTicks<6)return false;
                capture(Minecraft.getInstance(),"7-upgrade-no-slot");
                return true;
            },
            ()->"7-upgrade-no-slot.png"));
        // Shift + clique devolve o upgrade ao inventário.
        steps.add(new Step("tirar o upgrade com Shift + clique",20_000,()->{
            Minecraft minecraft=Minecraft.getInstance();
            // The shift-click is sent as a QUICK_MOVE click on the upgrade slot through the game
            // mode, instead of holding a key and clicking.
            minecraft.gameMode.handleInventoryMouseClick(
                routerScreen().getMenu().containerId,RouterMenu.UPGRADE_SLOT,0,ClickType.QUICK_MOVE,minecraft.player);
        },()->onServer(server->{RouterBlockEntity router=router(server,E2eWorld.routerB);
                // Removing the upgrade must drop the state to NONE and release the chunk ticket,
                // and the upgrade must show up again in a scanned inventory slot.
                return !router.hasChunkUpgrade()&&router.chunkLoadState()==ChunkLoadState.NONE
                    &&!RouterChunkLoader.hasTicket(server.overworld(),E2eWorld.routerB,ChunkPos.asLong(E2eWorld.routerB));})
               &&!routerScreen().getMenu().getSlot(RouterMenu.UPGRADE_SLOT).hasItem()
               &&inventoryUpgradeSlot()!=null
               &&routerScreen().getMenu().snapshot().chunkLoad()==ChunkLoadState.NONE,
            ()->"servidor "+onServer(server->router(server,E2eWorld.routerB).upgrade().toString())
                +", no inventário "+inventoryUpgradeSlot()));
    }

    /**
     * Returns the first menu slot from index 2 to 37 that holds a chunk loader upgrade, or null if
     * there is none. The index range skips slots 0 and 1, and the upgrade slot is not scanned, so
     * a placed upgrade is not found.
     */
    @Nullable
    private static Slot inventoryUpgradeSlot() throws DevEndToEnd.StepFailure{
        RouterMenu menu=routerScreen().getMenu();
        for(int i=2;i<38;i++){
            if(menu.getSlot(i).getItem().is(ModItems.CHUNK_LOADER_UPGRADE.get()))return menu.getSlot(i);
        }
        return null;
    }

    /**
     * Checks that routerB's attached block faces SOUTH, then that the BACK and FRONT side buttons
     * select the matching absolute face on the client and the server.
     */
    static void attachedFrameSteps(List<Step> steps){
        UUID playerId=Minecraft.getInstance().player.getUUID();
        // Sem ação: só confere a frente do baú no servidor e na tela.
        steps.add(new Step("B: frente do baú para o Sul",20_000,()->{},
            ()->onServer(server->router(server,E2eWorld.routerB).attachedFront()==Direction.SOUTH.ordinal())
                &&routerScreen().getMenu().snapshot().attachedFront()==Direction.SOUTH.ordinal(),
            ()->"frente "+routerScreen().getMenu().snapshot().attachedFront()));
        for(RemoteSide side:new RemoteSide[]{RemoteSide.BACK,RemoteSide.FRONT}){
            // With the front at SOUTH, BACK is the opposite face, NORTH, and FRONT is SOUTH
            // itself.
            Direction expected=side==RemoteSide.BACK?Direction.NORTH:Direction.SOUTH;
            steps.add(new Step("B: botão "+side.key()+" é a face "+expected.getName(),20_000,
                ()->clickSide(side),
                ()->routerScreen().getMenu().selectedFace()==expected&&onServer(server->{
                    AbstractContainerMenu menu=server.getPlayerList().getPlayer(playerId).containerMenu;
                    return menu instanceof RouterMenu routerMenu&&routerMenu.selectedFace()==expected;}),
                ()->"face na tela "+routerScreen().getMenu().selectedFace()));
        }
    }

    /**
     * Returns the first menu slot from index 2 to the end that holds a filter card, or null. Slots
     * 0 and 1 are not scanned, so a card in face slot 0 does not count.
     */
    @Nullable
    private static Slot inventoryCardSlot() throws DevEndToEnd.StepFailure{
        RouterMenu menu=routerScreen().getMenu();
        for(int i=2;i<menu.slots.size();i++){
            if(FilterCardItem.isCard(menu.getSlot(i).getItem()))return menu.getSlot(i);
        }
        return null;
    }
}
