package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * A pipe table: the first line is the header, a {@code |---|:--:|} line under it is skipped, the
 * rest are rows. Outer pipes are optional; {@code \|} is a literal pipe inside a cell.
 */
final class TableParser {

    private TableParser() {
    }

    static Block.Table parse(List<String> lines, Source src) {
        List<List<Span>> header = cells(lines.get(0), src);
        List<List<List<Span>>> rows = new ArrayList<>();
        int from = 1;
        if (lines.size() > 1 && separator(lines.get(1))) from = 2;
        else src.warn("tabela sem linha separadora");
        for (int i = from; i < lines.size(); i++) {
            List<List<Span>> row = cells(lines.get(i), src);
            if (row.size() != header.size()) {
                src.warn("linha da tabela com " + row.size() + " células, o cabeçalho tem " + header.size());
            }
            rows.add(row);
        }
        return new Block.Table(header, rows);
    }

    /** Only pipes, dashes, colons and spaces, with at least one dash. */
    private static boolean separator(String line) {
        String t = line.strip();
        return t.indexOf('-') >= 0 && t.chars().allMatch(c -> c == '|' || c == '-' || c == ':' || c == ' ');
    }

    private static List<List<Span>> cells(String line, Source src) {
        String t = line.strip();
        if (t.startsWith("|")) t = t.substring(1);
        if (t.endsWith("|") && !t.endsWith("\\|")) t = t.substring(0, t.length() - 1);
        List<List<Span>> out = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\\' && i + 1 < t.length() && t.charAt(i + 1) == '|') {
                cell.append('|');
                i++;
            } else if (c == '|') {
                out.add(InlineParser.parse(cell.toString().strip(), src));
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        out.add(InlineParser.parse(cell.toString().strip(), src));
        return out;
    }
}
