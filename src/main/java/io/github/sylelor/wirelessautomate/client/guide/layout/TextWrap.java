package io.github.sylelor.wirelessautomate.client.guide.layout;

import io.github.sylelor.wirelessautomate.client.guide.doc.Span;

import java.util.ArrayList;
import java.util.List;

/// Breaks one paragraph into lines of a given width. Words stay whole; only a
/// word that cannot fit on an empty line is broken inside a letter.
final class TextWrap {
	/// One drawable unit. Whitespace never becomes an atom; it is recorded on
	/// the word that follows.
	record Atom(Line.Kind kind, String text, TextStyle style, String page,
			int w, int h, String id, double scale, String components) {
	}

	/// An unbreakable run of atoms drawn with single spaces between them; a
	/// word wider than a line is broken inside a letter rather than lost.
	private static final class Word {
		final List<Atom> atoms = new ArrayList<>(2);
		boolean spaceBefore;
		int width;

		void add(Atom a) {
			atoms.add(a);
			width += a.w();
		}
	}

	private final TextMeasure measure;
	private final TextStyle base;
	private final double scale;
	private final int textH;
	private final List<Word> words = new ArrayList<>();
	private int next;

	// Accumulates a run of text until whitespace closes the current word.
	private Word cur;
	private boolean pendingSpace;

	TextWrap(List<Span> spans, TextStyle base, double scale, TextMeasure measure) {
		this.measure = measure;
		this.base = base;
		this.scale = scale;
		// Font line height at this scale.
		this.textH = (int) Math.ceil(measure.lineHeight() * scale);
		for (var span : spans) {
			add(span);
		}
		endWord();
	}

	int textHeight() {
		return textH;
	}

	private TextStyle emphasis(TextStyle s) {
		// Title paragraphs keep their own style for bold, code and link runs, so a title never
		// changes style partway through.
		return base.isTitle() ? base : s;
	}

	private void add(Span span) {
		switch (span) {
			case Span.Text t -> text(t.text(), base, null);
			case Span.Bold b -> text(b.text(), emphasis(TextStyle.BOLD), null);
			case Span.Code c -> text(c.text(), emphasis(TextStyle.CODE), null);
			case Span.Link l -> text(l.text(), emphasis(TextStyle.LINK), l.page());
			case Span.ItemIcon i ->
				icon(i.id(), i.scale(), i.components());
			case Span.ItemLink i -> icon(i.id(), 1, "");
			case Span.InlineImage i -> {
				var s = measure.imageSize(i.path());
				addAtom(new Atom(Line.Kind.IMAGE, i.path(), TextStyle.NORMAL, null, s.w(), s.h(), null, 1, null));
			}
		}
	}

	private void icon(String id, double iconScale, String components) {
		// Icons are 16 px square at scale 1. For example, scale 1.5 gives a 24 px square.
		int side = (int) Math.round(16 * iconScale);
		addAtom(new Atom(Line.Kind.ICON, null, TextStyle.NORMAL, null, side, side, id, iconScale, components));
	}

	/// Width of a string at the current scale; the measure only reports base
	/// pixels, so the scale is applied here.
	private int textWidth(String text, TextStyle style) {
		return (int) Math.ceil(measure.width(text, style) * scale);
	}

	private void text(String t, TextStyle style, String page) {
		int i = 0, n = t.length();
		while (i < n) {
			if (Character.isWhitespace(t.charAt(i))) {
				while (i < n && Character.isWhitespace(t.charAt(i))) i++;
				// Any run of whitespace, however long, collapses into one pending gap. Spans that
				// meet without whitespace keep adding to the same word, so "foo" followed by a
				// bold "bar" stays unbroken.
				endWord();
				pendingSpace = true;
				continue;
			}
			int j = i;
			while (j < n && !Character.isWhitespace(t.charAt(j))) j++;
			String piece = t.substring(i, j);
			addAtom(textAtom(piece, style, page));
			i = j;
		}
	}

	private Atom textAtom(String piece, TextStyle style, String page) {
		return new Atom(Line.Kind.TEXT, piece, style, page, textWidth(piece, style), textH, null, scale, null);
	}

	private void addAtom(Atom a) {
		if (cur == null) {
			cur = new Word();
			// A word can get spaceBefore from leading whitespace even when it opens the paragraph.
			// next() ignores the gap at the start of a line.
			cur.spaceBefore = pendingSpace;
			pendingSpace = false;
		}
		cur.add(a);
	}

	private void endWord() {
		if (cur != null) {
			words.add(cur);
			cur = null;
		}
	}

	/// The gap drawn before a word that joins the one already on the line:
	/// measured in the style of the word drawn; icons and images take a plain space.
	private int spaceWidth(Word w) {
		// Every word has at least one atom, because words are only created inside addAtom.
		var first = w.atoms.get(0);
		return textWidth(" ", first.kind() == Line.Kind.TEXT ? first.style() : TextStyle.NORMAL);
	}

	int widestWord() {
		int max = 0;
		for (var w : words) max = Math.max(max, w.width);
		return max;
	}

	/// The next line of at most `width` px, placing whole words and appending
	/// styled chunks of any word split; null once the paragraph is exhausted.
	Line next(int width) {
		// An empty paragraph returns null on the first call.
		if (next >= words.size()) return null;
		var line = new Line(scale);
		int x = 0;
		while (next < words.size()) {
			var w = words.get(next);
			int gap = (x > 0 && w.spaceBefore) ? spaceWidth(w) : 0;
			// The x > 0 test means every line takes at least one word, so each call advances.
			if (x > 0 && x + gap + w.width > width) break; // does not fit: next line
			// Only a word that opens a line is split. A too-wide word that follows others moves to
			// the next line first.
			if (x == 0 && w.width > width) {
				split(next, width); // the piece that fits is drawn below
				// After the split, this is the head, which fits or is a single atom that cannot be
				// broken.
				w = words.get(next);
			}
			for (var a : w.atoms) {
				x = line.add(a, x, gap);
				// line.add returns the x after the atom.
				gap = 0; // one space before the word, not before each atom
			}
			next++;
		}
		return line;
	}

	/// Breaks an oversized word between whole atoms, or inside a letter when a
	/// single atom is itself wider than the line; the pieces stay the same word.
	private void split(int idx, int width) {
		var w = words.get(idx);
		var head = new Word();
		head.spaceBefore = w.spaceBefore;
		var rest = new Word();

		int i = 0;
		while (i < w.atoms.size()) {
			var a = w.atoms.get(i);
			if (head.width + a.w() <= width) {
				head.add(a);
				i++;
				continue;
			}
			if (a.kind() != Line.Kind.TEXT) {
				// A wide image or icon cannot be broken; place it on its own line.
				if (head.atoms.isEmpty()) head.add(a); else rest.add(a);
				i++;
				break;
			}
			int k = fit(a, width - head.width);
			// Example: room 20 px, atom "abc" at 8 px per letter. fit returns 2, so the head gets
			// "ab" and the rest gets "c".
			if (head.atoms.isEmpty()) k = Math.max(k, 1); // always place something
			// Capping k at length - 1 means the rest is never empty. A one-letter atom ends with k
			// = 0 and is kept whole.
			k = Math.min(k, a.text().length() - 1);        // leave something for the next line
			if (k <= 0) {
				// Nothing of this atom fits the room left: push it whole to the
				// next line, unless it opens the line (we always place something).
				if (head.atoms.isEmpty()) {
					head.add(a);
					i++;
					break;
				}
			} else {
				head.add(textAtom(a.text().substring(0, k), a.style(), a.page()));
				a = textAtom(a.text().substring(k), a.style(), a.page());
			}
			rest.add(a);
			i++;
			break;
		}
		while (i < w.atoms.size()) rest.add(w.atoms.get(i++));

		words.set(idx, head);
		// The rest goes right after the head, so the next call starts a line with it. If it is
		// still too wide, it is split again there.
		if (!rest.atoms.isEmpty()) words.add(idx + 1, rest);
	}

	/// The longest prefix of the text atom's string whose drawn width fits `room`.
	private int fit(Atom a, int room) {
		String t = a.text();
		int k = 0;
		while (k < t.length() && textWidth(t.substring(0, k + 1), a.style()) <= room) k++;
		return k;
	}
}
