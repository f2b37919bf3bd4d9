package io.github.sylelor.wirelessautomate.item.tuner;

import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A decisão do Afinador: das leituras por face, feitas pela {@link TunerProbe}, à tabela de seis
 * faces por tipo de recurso.
 */
public final class TunerPlan {
  public static final int FACES = 6;

  /** Ordem de preferência para inserir. */
  private static final RemoteSide[] INSERT_ORDER = {
    RemoteSide.TOP, RemoteSide.BACK, RemoteSide.LEFT, RemoteSide.RIGHT,
    RemoteSide.FRONT, RemoteSide.BOTTOM
  };

  /** Ordem de preferência para extrair: de baixo para cima. */
  private static final RemoteSide[] EXTRACT_ORDER = {
    RemoteSide.BOTTOM, RemoteSide.BACK, RemoteSide.LEFT, RemoteSide.RIGHT,
    RemoteSide.FRONT, RemoteSide.TOP
  };

  private TunerPlan() {}

  /** O papel que a leitura deu a uma face. */
  public enum Role {
    NONE,
    IN,
    OUT,
    BOTH
  }

  /**
   * A leitura de uma face: papel, abertura, assinatura do recurso, saída fraca e presença.
   *
   * <p>{@code weakOut} marca a saída que só é escolhida depois das reais.
   */
  public record Face(Role role, boolean open, Object signature, boolean weakOut, boolean present) {
    public static final Face NOTHING = new Face(Role.NONE, false, List.of(), false, false);

    /** Face presente, sem saída fraca. */
    public Face(Role role, boolean open, Object signature) {
      this(role, open, signature, false, true);
    }

    public boolean any() {
      return role != Role.NONE;
    }
  }

  /** Decide um único tipo, não escalar. */
  public static PortMode[] decide(Face[] faces, int front) {
    // A single type passed as non-scalar, so it can still be classed as storage.
    return decide(new Face[][] {faces}, new boolean[] {false}, false, front)[0];
  }

  /**
   * Decide a tabela de cada tipo. Se todos os tipos lidos parecem armazenamento, todos recebem a
   * tabela de armazenamento; senão, cada um recebe a de máquina. Tipos sem leitura ficam {@code null}.
   */
  public static PortMode[][] decide(
      Face[][] byType, boolean[] scalar, boolean scalarStore, int front) {
    PortMode[][] modes = new PortMode[byType.length][];
    boolean detected = false;
    boolean storage = true;
    boolean anyStack = false;
    for (int type = 0; type < byType.length; type++) {
      Face[] faces = byType[type];
      // The length is checked on every type, including ones later skipped for having no role.
      if (faces.length != FACES) {
        throw new IllegalArgumentException("Uma máquina tem 6 faces: " + faces.length);
      }
      // Types with no role at all take no part in the storage decision.
      if (!has(faces)) continue;
      detected = true;
      storage &= storage(faces);
      anyStack |= !scalar[type];
    }
    // With nothing detected, every entry stays null.
    if (!detected) return modes;
    // Só tipos escalares não bastam para ser armazenamento, salvo com scalarStore.
    storage &= anyStack || scalarStore;
    for (int type = 0; type < byType.length; type++) {
      Face[] faces = byType[type];
      if (has(faces)) {
        modes[type] = storage
            ? storageModes(faces, front)
            : machineModes(scalar[type] ? asInputs(faces) : faces, front);
      }
    }
    return modes;
  }

  /** Alguma face tem papel. */
  private static boolean has(Face[] faces) {
    for (Face face : faces) if (face.any()) return true;
    return false;
  }

  /** Toda face com papel é BOTH aberta e com a mesma assinatura. */
  private static boolean storage(Face[] faces) {
    Object signature = null;
    for (Face face : faces) {
      if (!face.any()) continue;
      if (face.role() != Role.BOTH || !face.open()) return false;
      // The first signature seen becomes the reference, and the rest are compared with equals.
      if (signature == null) signature = face.signature();
      else if (!signature.equals(face.signature())) return false;
    }
    return true;
  }

  /** Faces presentes ficam NONE; a primeira BOTH na ordem de inserção vira BOTH. */
  private static PortMode[] storageModes(Face[] faces, int front) {
    PortMode[] modes = new PortMode[FACES];
    for (int i = 0; i < FACES; i++) {
      // Faces that are not present stay null, so apply and the client packet leave them untouched.
      if (faces[i].present()) modes[i] = PortMode.NONE;
    }
    // The index is never -1 here: storage mode is only chosen for a type with some role, and every
    // role face of such a type is BOTH.
    modes[first(faces, front, INSERT_ORDER, Role.BOTH, false)] = PortMode.BOTH;
    return modes;
  }

  /** Trata as faces BOTH como entradas. */
  private static Face[] asInputs(Face[] faces) {
    Face[] inputs = faces.clone();
    for (int i = 0; i < FACES; i++) {
      Face read = inputs[i];
      if (read.role() == Role.BOTH) {
        inputs[i] = new Face(Role.IN, read.open(), read.signature(), false, read.present());
      }
    }
    return inputs;
  }

  private static PortMode[] machineModes(Face[] faces, int front) {
    PortMode[] modes = new PortMode[FACES];
    Arrays.fill(modes, PortMode.NONE);
    List<Object> extracted = new ArrayList<>(FACES);
    boolean realOutput = false;
    // Saídas reais antes das fracas; uma extração por assinatura.
    for (boolean weak : new boolean[] {false, true}) {
      for (RemoteSide direction : EXTRACT_ORDER) {
        int face = direction.toAbsolute(front);
        Face read = faces[face];
        if (read.role() != Role.OUT || read.weakOut() != weak) continue;
        // This is set even when the signature was already taken, so a duplicate output still
        // blocks the BOTH fallback.
        realOutput = true;
        // One extract per signature: two OUT faces with the same signature at the bottom and the
        // back leave only the bottom extracting.
        if (!extracted.contains(read.signature())) {
          extracted.add(read.signature());
          modes[face] = PortMode.EXTRACT;
        }
      }
    }
    // Sem nenhuma saída, extrai da primeira face BOTH.
    if (!realOutput) {
      int both = first(faces, front, EXTRACT_ORDER, Role.BOTH, true);
      if (both >= 0) modes[both] = PortMode.EXTRACT;
    }
    // Insere em cada face de entrada ainda livre, uma por assinatura.
    List<Object> inserted = new ArrayList<>(FACES);
    for (RemoteSide direction : INSERT_ORDER) {
      int face = direction.toAbsolute(front);
      Role role = faces[face].role();
      // A face already set to extract is not also used for insert. The open flag plays no part
      // here.
      if ((role == Role.IN || role == Role.BOTH) && modes[face] == PortMode.NONE
          && !inserted.contains(faces[face].signature())) {
        inserted.add(faces[face].signature());
        modes[face] = PortMode.INSERT;
      }
    }
    return modes;
  }

  /**
   * A primeira face com o papel pedido na ordem dada; com {@code realFirst}, as reais antes das
   * fracas. -1 se nenhuma.
   */
  private static int first(Face[] faces, int front, RemoteSide[] order, Role role, boolean realFirst) {
    // Without realFirst there is a single pass with no weakOut test, so weak faces compete on
    // order alone.
    for (boolean weak : realFirst ? new boolean[] {false, true} : new boolean[] {false}) {
      for (RemoteSide direction : order) {
        int face = direction.toAbsolute(front);
        if (faces[face].role() == role && (!realFirst || faces[face].weakOut() == weak)) return face;
      }
    }
    return -1;
  }
}
