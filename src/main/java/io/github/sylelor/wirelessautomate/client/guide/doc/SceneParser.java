package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The body of a {@code <GameScene zoom=".." yaw=".." pitch=".." interactive="false">}, read until
 * {@code </GameScene>}, one tag per line:
 * <pre>
 * &lt;Block id="minecraft:chest" x="0" y="0" z="0" facing="north"/&gt;
 * &lt;BlockNote x="0" y="0" z="0" color="#ffcc00"&gt;Chest · Insert&lt;/BlockNote&gt;
 * &lt;LineNote from="0.5 1 0.5" to="2.5 1 0.5" thickness="0.05"&gt;Same network&lt;/LineNote&gt;
 * &lt;Camera yaw="45" pitch="30"/&gt;
 * </pre>
 * A note's text may run over several lines until its closing tag.
 */
final class SceneParser {

    /** Page zoom of a scene that gives none (a frame of 0.75, see SceneView.frame). */
    static final double DEFAULT_ZOOM = 2;
    /** Width of a line note that gives none, in blocks. */
    static final double DEFAULT_THICKNESS = 1 / 16.0;

    private SceneParser() {
    }

    static Block.Scene parse(Tag open, Source src) {
        List<SceneBlock> blocks = new ArrayList<>();
        List<SceneNote> notes = new ArrayList<>();
        double yaw = open.num("yaw", SceneCamera.DEFAULT.yaw(), src);
        double pitch = open.num("pitch", SceneCamera.DEFAULT.pitch(), src);
        boolean closed = open.selfClosing();
        while (!closed && src.hasNext()) {
            String t = src.next().strip();
            if (t.isEmpty()) continue;
            Tag tag = t.startsWith("<") ? Tag.read(t, 0) : null;
            if (tag == null) {
                src.warn("linha inesperada no <GameScene>: " + t);
                continue;
            }
            if (tag.closing()) {
                if (tag.name().equals("GameScene")) closed = true;
                else src.warn("fechamento sem abertura: </" + tag.name() + ">");
                continue;
            }
            switch (tag.name()) {
                case "Block" -> {
                    String id = tag.get("id");
                    if (id == null) src.warn("<Block> sem id");
                    else blocks.add(new SceneBlock(coord(tag, "x", src), coord(tag, "y", src), coord(tag, "z", src),
                            id, tag.props()));
                }
                case "BlockNote" -> {
                    List<Span> text = noteText(tag, t, src);
                    notes.add(new SceneNote.OnBlock(coord(tag, "x", src), coord(tag, "y", src), coord(tag, "z", src),
                            color(tag), text));
                }
                case "LineNote" -> {
                    Vec3 from = vec(tag, "from", src);
                    Vec3 to = vec(tag, "to", src);
                    List<Span> text = noteText(tag, t, src);
                    if (from != null && to != null) {
                        notes.add(new SceneNote.OnLine(from, to, color(tag),
                                tag.num("thickness", DEFAULT_THICKNESS, src), text));
                    }
                }
                case "Camera" -> {
                    yaw = tag.num("yaw", yaw, src);
                    pitch = tag.num("pitch", pitch, src);
                }
                default -> src.warn("tag desconhecida no <GameScene>: <" + tag.name() + ">");
            }
        }
        if (!closed) src.warn("o <GameScene> não fecha");
        return new Block.Scene(blocks, notes, new SceneCamera(yaw, pitch), open.num("zoom", DEFAULT_ZOOM, src),
                open.get("interactive") == null || open.flag("interactive"));
    }

    private static int coord(Tag tag, String attr, Source src) {
        return (int) Math.floor(tag.num(attr, 0, src));
    }

    private static String color(Tag tag) {
        String c = tag.get("color");
        return c == null ? "" : c;
    }

    /** "x y z" (spaces or commas); null with a warning when missing or malformed. */
    private static @Nullable Vec3 vec(Tag tag, String attr, Source src) {
        String v = tag.get(attr);
        if (v != null) {
            String[] p = v.strip().split("[\\s,]+");
            if (p.length == 3) {
                try {
                    return new Vec3(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
                } catch (NumberFormatException ignored) {
                    // warned below
                }
            }
        }
        src.warn("<" + tag.name() + "> sem " + attr + " válido (\"x y z\")");
        return null;
    }

    /** The text after the opening tag up to the closing one, over as many lines as it takes. */
    private static List<Span> noteText(Tag tag, String line, Source src) {
        if (tag.selfClosing()) return List.of();
        String close = "</" + tag.name() + ">";
        StringBuilder sb = new StringBuilder();
        String rest = line.substring(tag.end());
        while (true) {
            int at = rest.indexOf(close);
            if (at >= 0) {
                sb.append(rest, 0, at);
                if (!rest.substring(at + close.length()).isBlank()) src.warn("texto depois de " + close);
                break;
            }
            sb.append(rest).append(' ');
            String next = src.peek();
            if (next == null || next.strip().startsWith("</GameScene")) {
                src.warn("<" + tag.name() + "> não fecha");
                break;
            }
            rest = src.next().strip();
        }
        return InlineParser.parse(sb.toString().strip(), src);
    }
}
