package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvImageHeader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Abrir uma imagem do disco pela janela de arquivos do sistema.
 *
 * <h2>A thread</h2>
 *
 * <p>A janela do sistema é bloqueante: o {@code tinyfd_openFileDialog} não devolve
 * enquanto o utilizador não escolhe, por isso roda numa thread própria. {@link #opening}
 * impede que um segundo clique abra uma segunda janela por cima da que já está aberta.
 */
final class TvPictureFiles {

    /** Programas de janela procurados no PATH quando o sistema é Linux. */
    private static final String[] LINUX_DIALOGS = { "zenity", "kdialog", "qarma",
            "matedialog", "yad", "Xdialog" };

    /**
     * Volatile because the dialog thread clears it while the client thread reads it.
     */
    private static volatile boolean opening;

    /** Procura os programas uma só vez. */
    @Nullable
    private static Boolean available;

    private TvPictureFiles() {
    }

    /**
     * Se {@link #open} vai conseguir abrir a janela.
     *
     * <p>Fora do Linux, sempre. No Linux, só se algum dos programas de
     * {@link #LINUX_DIALOGS} estiver no PATH e for executável.
     */
    static boolean available() {
        // Checked once and cached; a dialog program installed later is not seen until restart.
        if (available == null) {
            available = Util.getPlatform() != Util.OS.LINUX || linuxDialog();
        }
        return available;
    }

    private static boolean linuxDialog() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        // Each PATH entry is tried with every program name; the first executable match is enough.
        for (String dir : path.split(File.pathSeparator)) {
            for (String program : LINUX_DIALOGS) {
                if (Files.isExecutable(Path.of(dir, program))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Se a janela está aberta. */
    static boolean opening() {
        return opening;
    }

    /** Abre a janela; o arquivo só chega quando o utilizador escolhe um. */
    static void open(TvEditorActions actions) {
        // opening is tested first, so a click while the dialog is open returns quietly and shows
        // no refusal notice from allowed.
        if (opening || !TvPictureSend.allowed(actions.images())) {
            return;
        }
        if (!available()) {
            TvCodeNotice.show(TvCodeNotice.Kind.NO_DIALOG);
            return;
        }
        // Set on the client thread before the thread starts, so a second click is refused even
        // before the dialog shows. It is cleared in finally even if ask or read throws.
        opening = true;

        // The title and rules are taken on the client thread at click time. The dialog thread only
        // uses these copies.
        String title = TvEditorText.key("pictures.dialog").getString();
        TvMenu.ImageRules rules = actions.images();
        Thread thread = new Thread(() -> {
            try {
                String chosen = ask(title);
                if (chosen != null) {
                    read(actions, rules, Path.of(chosen));
                }
            } finally {
                opening = false;
            }
        }, "Wireless Automate: abrir imagem");
        // Daemon, so a dialog left open does not keep the game process alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** O caminho escolhido, ou nulo se a janela foi fechada sem escolha. */
    @Nullable
    private static String ask(String title) {
        // MemoryStack is per thread and is pushed on the dialog thread. The pattern strings stay
        // valid until the call returns.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One slot per pattern; flip sets the limit to 4. Adding a pattern means growing this
            // buffer.
            PointerBuffer filters = stack.mallocPointer(4);
            filters.put(stack.UTF8("*.png")).put(stack.UTF8("*.jpg")).put(stack.UTF8("*.jpeg"))
                    .put(stack.UTF8("*.gif")).flip();

            // The trailing separator opens the dialog inside the home folder. false allows only a
            // single file.
            return TinyFileDialogs.tinyfd_openFileDialog(title,
                    System.getProperty("user.home") + File.separator, filters, "PNG, JPG, GIF", false);
        }
    }

    /**
     * Lê e confere o arquivo fora da thread do jogo; o resultado é entregue na thread
     * do cliente.
     */
    private static void read(TvEditorActions actions, TvMenu.ImageRules rules, Path file) {
        Component problem = null;
        byte[] data = null;

        // Recusa pelo tamanho antes de ler, e depois pelo cabeçalho da imagem.
        try {
            // The size is checked before reading, so an oversized file is never loaded into
            // memory.
            if (Files.size(file) > rules.maxFileBytes()) {
                problem = Component.translatable("message.wirelessautomate.tv.image.file_too_big");
            } else {
                data = Files.readAllBytes(file);

                TvImageHeader.Result header = TvImageHeader.read(data, rules.maxSize(), rules.maxFrames());
                if (!header.ok()) {
                    String sub = switch (header.problem()) {
                        case TOO_LARGE -> "too_large";
                        case TOO_MANY_FRAMES -> "too_many_frames";
                        // Any other header problem is reported as a bad format.
                        default -> "bad_format";
                    };
                    problem = Component.translatable("message.wirelessautomate.tv.image." + sub);
                }
            }
        } catch (IOException | RuntimeException e) {
            WirelessAutomate.LOGGER.warn("Tela de Sinal: não deu para ler a imagem {}", file, e);
            problem = TvEditorText.key("pictures.file_failed");
        }

        Component refused = problem;
        byte[] bytes = data;
        String name = name(file);
        // The notice and the send both run on the client thread.
        Minecraft.getInstance().execute(() -> {
            if (refused != null) {
                TvCodeNotice.show(TvCodeNotice.Kind.PICTURE_REFUSED, refused);
            } else {
                TvPictureSend.send(actions, bytes, name);
            }
        });
    }

    /** O nome do arquivo, sem a extensão quando ela é de imagem. */
    static String name(Path file) {
        String name = file.getFileName().toString();

        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        boolean image = ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif");

        // dot > 0 keeps a name like ".png" whole. "Photo.JPG" becomes "Photo", "a.b.png" becomes
        // "a.b" and "notes.txt" stays as it is.
        return dot > 0 && image ? name.substring(0, dot) : name;
    }
}
