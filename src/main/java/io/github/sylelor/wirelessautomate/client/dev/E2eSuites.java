/*
 * Holds the fixed catalog of end-to-end suites as one immutable list whose order is the catalog
 * order. Each entry pairs a name and description with a prerequisite, a callback that appends the
 * suite's steps to a caller-supplied list, an optional flag and an availability check. Two small
 * factories build most entries, leaving availability always true, and only "source" is built
 * directly so its availability can follow the Source Tank storage kind.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * O catálogo das suítes e2e: nome, descrição, pré-requisito e os passos de cada uma, na ordem do catálogo.
 */
final class E2eSuites {

    /** O que a suíte precisa pronto antes dos próprios passos. */
    enum Prereq {
        NENHUM,
        REDES,
        ARMAZENAMENTO
    }

    /** Uma suíte do catálogo. {@code opcional} a deixa fora do {@code todas} padrão; {@code disponivel} diz se ela
     *  pode rodar neste processo. */
    record Suite(String nome, String descricao, Prereq prereq, Consumer<List<DevEndToEnd.Step>> passos, boolean opcional, BooleanSupplier disponivel) {
    }

    /**
     * Shared as a constant so code elsewhere can name this suite without repeating the literal;
     * E2eSelection lower-cases option values, so catalog names must stay lowercase and comma-free
     * to be selectable by name.
     */
    static final String ROTEADOR = "roteador";

    /**
     * A suite name, separate from the Prereq constant of the same name despite the matching
     * spelling.
     */
    static final String ARMAZENAMENTO = "armazenamento";

    /**
     * List.of rejects null entries and cannot be modified, so adding a suite means editing this
     * literal; its position here is the order in which a selection keeps it.
     */
    static final List<Suite> ALL = List.of(
            suite("filtro", "tela de filtro", Prereq.NENHUM, E2eFilterSteps::filterSteps),
            suite(ROTEADOR, "nome, redes por face, tamanhos, painel, cartões e chunk loading", Prereq.NENHUM, list -> {
                // Every group appends to the same list in turn, so the suite's steps run in
                // exactly this sequence and reordering these calls reorders the run.
                E2eRouterSteps.networkSteps(list);
                E2eRouterSteps.layoutSteps(list);
                E2ePanelSteps.panelSteps(list);
                E2ePanelSteps.attachedFrameSteps(list);
                E2ePanelSteps.cardSteps(list);
                E2ePanelSteps.chunkUpgradeSteps(list);
                // The suite ends with one more step, built by E2eSteps.close and labelled "fechar
                // B", after all the panel groups.
                list.add(E2eSteps.close("fechar B"));
            }),
            suite("alcance", "roteador de alcance", Prereq.REDES, E2eRangeSteps::rangeSteps),
            suite("tablet", "transporte por aba e o Tablet", Prereq.REDES, list -> {
                // The per-face transfer steps are appended before the tablet steps, so they come
                // first in the suite.
                E2eRouterSteps.typeNetworkTransferSteps(list);
                E2eTabletSteps.tabletSteps(list);
            }),
            suite("vinculador", "Vinculador", Prereq.REDES, E2eLinkerSteps::linkerSteps),
            suite("afinador", "Afinador do Configurador: a pintura da proposta e o segundo clique", Prereq.NENHUM, E2eTunerSteps::tunerSteps),
            optional("portugues", "telas em português (a variante pt de todas)", Prereq.REDES, E2ePortugueseSteps::portugueseSteps),
            suite(ARMAZENAMENTO, "Baú de armazenamento", Prereq.REDES, E2eStorageSteps::storageChestSteps),
            new Suite("source", "Tanque de Source (com o Ars Nouveau)", Prereq.REDES,
                    E2eSourceTankSteps::sourceTankSteps, false,
                    StorageKind.SOURCE_TANK::loaded),
            suite("receitas", "editor de receitas", Prereq.REDES, E2eRecipeSteps::recipeEditorSteps),
            optional("escuro", "tema escuro (usa os baús e a Bateria do armazenamento)", Prereq.ARMAZENAMENTO, E2eDarkSteps::darkSteps),
            suite("ressonador", "Ressonador de Sinal", Prereq.NENHUM, E2eResonatorSteps::resonatorSteps),
            optional("ressonador-desempenho", "tempo de quadro da Armilar com 0, 1 e 10 à vista (mede, não afirma)",
                    Prereq.NENHUM, E2eArmilarRenderSteps::perfSteps),
            optional("fx-base", "o caminho de desenho dos efeitos: oclusão, perto e o corte de 48 blocos (com --shaders, por cima do pacote)",
                    Prereq.NENHUM, E2eFxProbeSteps::probeSteps),
            optional("armilar-fabulous", "a Armilar com os gráficos Fabulous: a conjunção, a luz no mundo e a mão (volta ao de antes no fim)",
                    Prereq.NENHUM, E2eArmilarRenderSteps::fabulousSteps),
            suite("ressonador-jei", "JEI do Ressonador", Prereq.NENHUM, E2eJeiResonatorSteps::jeiResonatorSteps),
            suite("reparador", "Reparador de Cristais", Prereq.NENHUM, E2eRepairerSteps::repairerSteps),
            suite("reparador-animacao", "a animação do Reparador no mundo e na tela, com o tempo parado em cada fase",
                    Prereq.NENHUM, E2eRepairerAnimSteps::animationSteps),
            optional("reparador-desempenho", "tempo de quadro do Reparador (mede, não afirma)", Prereq.NENHUM, E2eRepairerAnimSteps::perfSteps),
            suite("doca", "Doca de Padrões: a tela nos três cenários do mockup, nos dois temas, e a animação no mundo",
                    Prereq.NENHUM, E2eDockSteps::dockSteps),
            optional("doca-gif", "Doca de Padrões: os laços de repouso e de trabalho e 12 s de trabalho contínuo quadro a quadro, para o GIF",
                    Prereq.NENHUM, E2eDockAnimSteps::gifSteps),
            optional("doca-desempenho", "tempo de quadro com 50 Docas à vista, sem e com o renderer (mede, não afirma)",
                    Prereq.NENHUM, E2eDockAnimSteps::perfSteps),
            suite("tela", "Tela de Sinal: tamanho, conteúdo e o desenho no mundo", Prereq.NENHUM, E2eTvSteps::tvSteps),
            optional("tela-desempenho", "tempo de quadro e de redesenho com 8 Telas 32 x 32 (mede, não afirma)",
                    Prereq.NENHUM, E2eTvPerfSteps::perfSteps),
            suite("guia", "o livro-guia: a abertura e todas as folhas de cada página", Prereq.NENHUM, E2eGuideSteps::guideSteps)
    );

    /**
     * Private so the catalog is used only through its static members and never instantiated.
     */
    private E2eSuites() {
    }

    /**
     * Builds a suite marked optional, which leaves it out of the default "todas" unless the full
     * profile or its own name brings it in; availability is always true.
     */
    private static Suite optional(String nome, String descricao, Prereq prereq, Consumer<List<DevEndToEnd.Step>> passos) {
        return new Suite(nome, descricao, prereq, passos, true, () -> true);
    }

    /**
     * Same as optional but with the flag false, so the suite joins every default run; availability
     * is always true here too.
     */
    private static Suite suite(String nome, String descricao, Prereq prereq, Consumer<List<DevEndToEnd.Step>> passos) {
        return new Suite(nome, descricao, prereq, passos, false, () -> true);
    }
}
