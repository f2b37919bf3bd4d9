package io.github.sylelor.wirelessautomate.client.fx;

import java.util.List;

/**
 * Catálogo de folhas. Cada constante declara o nome do png, a largura, a altura de cada frame, o
 * número de frames, a camada e se repete em u.
 */
public final class FxSheets {
    /** Fumaça, camada de tinta, 4 quadros. */
    public static final FxSheet FUMACA = new FxSheet("fumaca", 16, 16, 4, FxSheet.Layer.INK, false);
    /** Fita de rasto, camada de tinta; repete em u. */
    public static final FxSheet TRILHOS = new FxSheet("trilhos", 64, 8, 1, FxSheet.Layer.INK, true);
    /** Brilho pequeno. */
    public static final FxSheet BRILHO = new FxSheet("brilho", 16, 16, 1, FxSheet.Layer.LIGHT, false);
    /** Brilho grande. */
    public static final FxSheet BRILHO_G = new FxSheet("brilho_g", 32, 32, 1, FxSheet.Layer.LIGHT, false);
    /** Sol, 6 quadros. */
    public static final FxSheet SOL = new FxSheet("sol", 32, 32, 6, FxSheet.Layer.LIGHT, false);
    /** Chama, 6 quadros. */
    public static final FxSheet CHAMA = new FxSheet("chama", 16, 24, 6, FxSheet.Layer.LIGHT, false);
    /** Estrela, 4 quadros. */
    public static final FxSheet ESTRELA = new FxSheet("estrela", 16, 16, 4, FxSheet.Layer.LIGHT, false);
    /** Aro tracejado. */
    public static final FxSheet ARO_TRACEJADO = new FxSheet("aro_tracejado", 32, 32, 1, FxSheet.Layer.LIGHT, false);
    /** Brasa 0 (3x3). */
    public static final FxSheet BRASA0 = new FxSheet("brasa0", 3, 3, 1, FxSheet.Layer.LIGHT, false);
    /** Brasa 1 (4x4). */
    public static final FxSheet BRASA1 = new FxSheet("brasa1", 4, 4, 1, FxSheet.Layer.LIGHT, false);
    /** Brasa 2 (6x6). */
    public static final FxSheet BRASA2 = new FxSheet("brasa2", 6, 6, 1, FxSheet.Layer.LIGHT, false);
    /** Risco (12x2). */
    public static final FxSheet RISCO_L = new FxSheet("risco_l", 12, 2, 1, FxSheet.Layer.LIGHT, false);
    /** Choque, 6 quadros. */
    public static final FxSheet CHOQUE = new FxSheet("choque", 32, 32, 6, FxSheet.Layer.LIGHT, false);
    /** Clarão, 4 quadros. */
    public static final FxSheet CLARAO = new FxSheet("clarao", 32, 32, 4, FxSheet.Layer.LIGHT, false);
    /** Borda da fita de rasto; repete em u. */
    public static final FxSheet TRILHOS_RIM = new FxSheet("trilhos_rim", 64, 8, 1, FxSheet.Layer.LIGHT, true);
    /** Miolo de fita; repete em u. */
    public static final FxSheet MIOLO = new FxSheet("miolo", 64, 8, 1, FxSheet.Layer.LIGHT, true);
    /** Fluxo de fita; repete em u. */
    public static final FxSheet FLUXO = new FxSheet("fluxo", 64, 8, 1, FxSheet.Layer.LIGHT, true);
    /** Raio, 8 quadros; repete em u. */
    public static final FxSheet RAIO = new FxSheet("raio", 64, 8, 8, FxSheet.Layer.LIGHT, true);
    /** Sigilo 64×64, 4 quadros. */
    public static final FxSheet SIGILO = new FxSheet("sigilo", 64, 64, 4, FxSheet.Layer.LIGHT, false);

    /** Todas as folhas, na ordem de declaração. */
    private static final List<FxSheet> ALL = List.of(FUMACA, TRILHOS, BRILHO, BRILHO_G, SOL, CHAMA,
            ESTRELA, ARO_TRACEJADO, BRASA0, BRASA1, BRASA2, RISCO_L, CHOQUE, CLARAO, TRILHOS_RIM,
            MIOLO, FLUXO, RAIO, SIGILO);

    private FxSheets() {
    }

    /** Toda folha do catálogo. */
    public static List<FxSheet> all() {
        // The list comes from List.of and cannot be modified, so callers cannot change the
        // catalog.
        return ALL;
    }
}
