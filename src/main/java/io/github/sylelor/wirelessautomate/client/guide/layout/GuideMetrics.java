package io.github.sylelor.wirelessautomate.client.guide.layout;

/**
 * Constantes de layout do livro, em pixels da GUI.
 */
public final class GuideMetrics {
    private GuideMetrics() {}

    /** Tamanho "padrao" de uma folha. */
    public static final int SHEET_W = 232;
    /**
     * These are defaults only; paginate takes width and height as arguments.
     */
    public static final int SHEET_H = 280;

    /** Altura de linha da fonte. */
    public static final int LINE_H = 9;
    /** Lado de um icone na escala 1. */
    public static final int ICON = 16;

    public static final int BLOCK_GAP = 4;
    public static final int HEADING_GAP = 2;
    /** Espaco reservado sob o titulo H1 para o ornamento. */
    public static final int ORNAMENT_H = 10;
    public static final int LIST_ITEM_GAP = 2;
    public static final int LIST_INDENT = 16;
    public static final int FLOAT_GAP = 4;

    public static final int RECIPE_W = 120;
    /**
     * Atomic caps the recipe width at the sheet width.
     */
    public static final int RECIPE_H = 64;
    public static final int SCENE_H = 110;
    public static final int SUBPAGES_H = 45;

    public static final int CELL_PAD_X = 3;
    public static final int CELL_PAD_Y = 2;
    /**
     * Height of the rule under each table row; place() consumes row height + RULE.
     */
    public static final int RULE = 1;
    /** Coluna nunca fica mais estreita que isso, mesmo se a tabela extrapola a largura. */
    public static final int MIN_COL = 12;

    /**
     * Only H1 text is scaled; it is drawn at twice the size.
     */
    public static final double H1_SCALE = 2.0;
}
