/*
 * Builds a NeoForge client config spec with two sections: "gui" for the screen theme, and "tv" for
 * signal-screen images (quality per block, video memory budget, disk cache size and whether other
 * players' images show). A single static initializer defines every value on one builder in order
 * and then builds SPEC, so each field is assigned exactly once.
 */
package io.github.sylelor.wirelessautomate;

import java.util.Arrays;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Configuração do lado cliente (tema da interface e imagens das telas de sinal). */
public final class ClientConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<GuiTheme> THEME;

    /**
     * This is a plain ConfigValue rather than an IntValue because defineInList limits it to a
     * fixed set of values instead of a range.
     */
    public static final ModConfigSpec.ConfigValue<Integer> TV_PIXELS_PER_BLOCK;
    public static final ModConfigSpec.IntValue TV_VRAM_BUDGET_MB;
    public static final ModConfigSpec.IntValue TV_IMAGE_CACHE_MB;
    public static final ModConfigSpec.BooleanValue TV_SHOW_OTHERS_IMAGES;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Each push opens a section and needs a matching pop before the next push, otherwise the
        // "tv" keys would nest under "gui".
        builder.push("gui");
        THEME = builder
                .comment("Tema das telas do mod: LIGHT (claro) ou DARK (escuro)."
                        + " Tamb\u00e9m troca pelo bot\u00e3o no cabe\u00e7alho das telas.")
                .defineEnum("theme", GuiTheme.LIGHT);
        builder.pop();
        builder.push("tv");
        // Only 16, 32 or 64 are allowed, with 32 as the default, so a value such as 48 is not
        // accepted.
        TV_PIXELS_PER_BLOCK = builder
                .comment("Qualidade da imagem da Tela de Sinal: 16 = metade, 32 = normal, 64 = dobro.",
                        "A resolu\u00e7\u00e3o segue o tamanho em que a Tela aparece na sua janela: na qualidade normal, de 32 a",
                        "512 px por bloco, mais de perto e menos de longe, nunca mais de 4096 px no maior lado.")
                .defineInList("pixelsPerBlock", 32, Arrays.asList(16, 32, 64));
        TV_VRAM_BUDGET_MB = builder
                .comment("Mem\u00f3ria de v\u00eddeo m\u00e1xima das imagens das Telas de Sinal, em MB (64 a 4096).",
                        "Quando as Telas \u00e0 vista pedem mais que isso, as que aparecem menores na janela perdem",
                        "resolu\u00e7\u00e3o primeiro.")
                .defineInRange("vramBudgetMb", 1024, 64, 4096);
        // The disk cache allows a much wider range than the video budget, from 64 up to 65536 MB,
        // with a default of 1024.
        TV_IMAGE_CACHE_MB = builder
                .comment("Espa\u00e7o em disco, em MB, das imagens enviadas \u00e0s Telas de Sinal guardadas no seu computador",
                        "(<pasta do jogo>/wirelessautomate/image-cache), para n\u00e3o baixar de novo quem voc\u00ea j\u00e1 viu.",
                        "Acima disso, sai primeiro a usada h\u00e1 mais tempo.")
                .defineInRange("imageCacheMb", 1024, 64, 65536);
        TV_SHOW_OTHERS_IMAGES = builder
                .comment("Mostrar imagens de outros jogadores nas Telas de Sinal. Desligado, as imagens e GIFs que outro",
                        "jogador enviou aparecem como um quadro cinza (nem s\u00e3o baixados para a mem\u00f3ria de v\u00eddeo); as",
                        "suas continuam. A pixel art n\u00e3o muda.")
                .define("showOthersImages", true);
        builder.pop();
        // build comes after the last pop so the spec includes both sections.
        SPEC = builder.build();
    }

    /**
     * The private constructor leaves the class as a holder of static values only.
     */
    private ClientConfig() {
    }
}
