package io.github.sylelor.wirelessautomate.tv;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Desenhos em pixels da tela: índices de 4 bits numa paleta de 16 cores,
 * com um ou mais quadros de animação.
 */
public final class TvPixels {

	/// O lado mínimo e o máximo do desenho.
	public static final int MIN_SIDE = 8;
	public static final int MAX_SIDE = 128;
	/// O número de cores da paleta.
	public static final int COLORS = 16;
	/// O índice que fica transparente.
	public static final int TRANSPARENT = 0;
	/// O máximo de quadros de uma animação.
	public static final int MAX_FRAMES = 64;
	/// A velocidade da animação, em quadros por segundo.
	public static final int MIN_FPS = 1;
	public static final int MAX_FPS = 20;
	/// A velocidade usada quando nenhuma é escolhida.
	public static final int DEFAULT_FPS = 6;

	/// Como os quadros se sucedem: {@code LOOP} recomeça do primeiro,
	/// {@code PINGPONG} vai e volta.
	public enum Mode {
		LOOP,
		PINGPONG;

		/**
		 * Stored ordinals and the animated seal both depend on this declaration order, so
		 * reordering the constants changes what stored values mean.
		 */
		private static final Mode[] ALL = values();

		/// O modo pelo ordinal guardado, ou {@code null} se fora da faixa.
		public static Mode of(int stored) {
			// A negative or too-large ordinal gives null, not an exception.
			return stored >= 0 && stored < ALL.length? ALL[stored] : null;
		}
	}

	private TvPixels() {
	}

	public static boolean validSize(int width, int height) {
		return width >= MIN_SIDE && width <= MAX_SIDE && height >= MIN_SIDE && height <= MAX_SIDE;
	}

	/// Bytes necessários para {@code count} índices de 4 bits.
	public static int packedLength(int count) {
		// Rounds up so an odd count keeps a last byte with only its low nibble used; 5 indices
		// take 3 bytes.
		return (count + 1) / 2;
	}

	/// Empacota índices em nibbles, o de posição par no nibble baixo.
	public static byte[] pack(byte[] indices) {
		byte[] packed = new byte[packedLength(indices.length)];
		for (int i = 0; i < indices.length; i++) {
			int nibble = indices[i] & 0xF;
			// Index 0 goes to the low nibble of byte 0 and index 1 to its high nibble, so indices
			// {3, 10} pack to the byte 0xA3. Bits above the low four are dropped.
			packed[i >> 1] |= (byte) ((i & 1) == 0 ? nibble : nibble << 4);
		}
		return packed;
	}

	/// Desempacota índices de nibble. {@code null} se o tamanho não bate com
	/// {@code count}.
	public static byte[] unpack(byte[] packed, int count) {
		// The length must match exactly; an extra or missing byte gives null instead of padding or
		// truncation.
		if (count < 0 || packed.length != packedLength(count))return null;
		byte[] indices = new byte[count];
		for (int i = 0; i < count; i++) {
			// The byte sign-extends here, so the mask after the shift is needed for a high nibble
			// of 8 to 15 to come back positive.
			int b = packed[i >> 1];
			indices[i] = (byte) ((i & 1) == 0 ? b & 0xF : (b >> 4) & 0xF);
		}
		return indices;
	}

	/// O selo SHA-256 de um desenho de quadro único.
	public static long hash(int width, int height, int[] palette, byte[] pixels) {
		return hash(width, height, palette, pixels, 1, DEFAULT_FPS, Mode.LOOP);
	}

	/// O selo SHA-256 sobre tamanho, paleta e pixels; com mais de um quadro
	/// entram também quadros, velocidade e modo.
	public static long hash(int width, int height, int[] palette, byte[] pixels, int frames, int fps, Mode mode) {
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// Width, height, then each palette colour as big-endian ints: 8 + 4 * 16 = 72 bytes for a
		// full palette.
		var head = ByteBuffer.allocate(8 + 4 * palette.length);
		head.putInt(width).putInt(height);
		for (int color : palette)head.putInt(color);
		sha.update(head.array());
		sha.update(pixels);
		/* o quadro único mantém o mesmo selo de um desenho sem animação */
		if (frames > 1)
			sha.update(ByteBuffer.allocate(12).putInt(frames).putInt(fps).putInt(mode.ordinal()).array());
		// Only the first 8 bytes of the digest are kept, read big-endian.
		return ByteBuffer.wrap(sha.digest()).getLong();
	}

	/// O quadro que aparece em {@code nowMs} milissegundos. Divisão de floor,
	/// para o tempo negativo não saltar.
	public static int frameAt(long nowMs, int frames, int fps, Mode mode) {
		// Zero or one frame is always frame 0; with one frame the ping-pong period would be 0.
		if (frames <= 1)return 0;
		// With nowMs 2500 and fps 6, step is 15.
		long step = Math.floorDiv(nowMs * fps, 1000);
		if (mode == Mode.LOOP)return Math.floorMod(step, frames);
		/* o ida e volta anda 2*frames-2 passos até voltar ao início */
		int period = 2 * frames - 2;
		// With 4 frames the period is 6, and k from 0 to 5 shows frames 0, 1, 2, 3, 2, 1.
		int k = Math.floorMod(step, period);
		return k < frames? k : period - k;
	}

	/// O instante, em milissegundos, em que o quadro troca de novo.
	public static long nextChange(long nowMs, int fps) {
		long step = Math.floorDiv(nowMs * fps, 1000) + 1;
		// Ceiling division gives the first millisecond that reaches the next step. With fps 6 and
		// now 2500, step is 16 and the result is 2667.
		return Math.floorDiv(step * 1000 + fps - 1, fps);
	}

	/// O motivo pelo qual um desenho de quadro único não é válido; nulo se é.
	public static String problem(int width, int height, int[] palette, byte[] pixels) {
		return problem(width, height, palette, pixels, 1, DEFAULT_FPS);
	}

	/// O motivo pelo qual um desenho animado não é válido; nulo se é.
	public static String problem(int width, int height, int[] palette, byte[] pixels, int frames, int fps) {
		if (frames < 1 || frames > MAX_FRAMES)return "quadros fora de 1 a " + MAX_FRAMES + ": " + frames;
		if (fps < MIN_FPS || fps > MAX_FPS)return "velocidade fora de " + MIN_FPS + " a " + MAX_FPS + ": " + fps;
		if (!validSize(width, height))return "tamanho fora de " + MIN_SIDE + " a " + MAX_SIDE + ": " + width + " × " + height;
		if (palette == null || palette.length != COLORS)return "a paleta precisa de " + COLORS + " cores";
		// At the limits, 128 * 128 * 64 is 1048576 and still fits an int. Pixels hold one unpacked
		// index per byte.
		if (pixels == null || pixels.length != width * height * frames)
			return "pixels a mais ou a menos";
		for (byte index : pixels)
			if (index < 0 || index >= COLORS)return "índice fora da paleta: " + index;
		return null;
	}
}
