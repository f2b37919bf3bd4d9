package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxContext;
import io.github.sylelor.wirelessautomate.client.fx.FxDraw;
import io.github.sylelor.wirelessautomate.client.fx.FxRibbon;
import io.github.sylelor.wirelessautomate.client.fx.FxSheet;
import io.github.sylelor.wirelessautomate.client.fx.FxTypes;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * O contexto de um frame do FX da armila: os valores da cena já avaliados no partial tick (relógio,
 * montagem, movimento, pose de cada órbita, fase) e os emissores que levam pontos LOCAIS da cena
 * (16 px = 1 bloco) para o mundo relativo à câmera antes de desenhar com {@link FxDraw}.
 */
final class ArmilarPass {

    /** Luz cheia para as folhas de luz, que não escurecem na sombra. */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final double PX = 1.0 / 16.0;

    /** Relógio (s), movimento, montagem, eficiência da banda, brilho e ignição. */
    double t, u, a, eff, enc, ig;
    /** Relógio do fluxo e força do fluxo (0..1). */
    double fc, flowK;
    /** O preparo da conjunção já pesado pela ignição. */
    double prepEff;
    /** O centro do sol no mundo, relativo à câmera. */
    double sunX, sunY, sunZ;
    /** Abertura, precessão, inclinação e giro de cada órbita. */
    final double[] ring = new double[3];
    final double[] prec = new double[3];
    final double[] tilt = new double[3];
    final double[] spin = new double[3];
    final ArmilarPhase phase = new ArmilarPhase();
    /** Fita em coordenadas locais, preenchida pelos emissores antes de {@link #ribbon}. */
    final FxRibbon.Buffer local = new FxRibbon.Buffer();
    ArmilarScene scene;
    FxContext fx;
    int sprites, ribbons;

    private final FxRibbon.Buffer world = new FxRibbon.Buffer();
    private final double[] at = new double[3];
    private final double[] axisA = new double[3];
    private final double[] axisB = new double[3];
    private final float[] ndcA = new float[2];
    private final float[] ndcB = new float[2];
    private MultiBufferSource buffers;
    private int sunLight = FULL_BRIGHT;

    void begin(ArmilarScene scene, FxContext fx, MultiBufferSource buffers) {
        this.scene = scene;
        this.fx = fx;
        this.buffers = buffers;
        sprites = 0;
        ribbons = 0;
        float pt = scene.framePartialTick();
        ChamberView view = scene.view();
        t = scene.clock(pt);
        a = scene.assembly(pt);
        u = scene.motion().u(pt);
        double since = scene.sinceTuned(pt);
        eff = view.tuned() ? 1.0 : Ease.cl(view.band() / 7.0);
        ig = ArmilarAssembly.ignition(a);
        enc = 0.85 + 0.15 * u;
        fc = scene.flowClock(pt);
        flowK = ArmilarFlow.strength(scene.flow(pt));
        for (int o = 0; o < ring.length; o++) {
            ring[o] = ArmilarAssembly.ring(a, o);
            prec[o] = ArmilarPose.prec(o, t);
            tilt[o] = ArmilarPose.tilt(o, t, u, since);
            spin[o] = scene.motion().spin(o, pt);
        }
        phase.compute(t, view.tuned());
        prepEff = phase.prep * ig;
        sunLight = scene.sunLight();
        scene.frame().toWorld(0, ArmilarSpec.SOL_Y, 0, at);
        sunX = at[0] - fx.camX;
        sunY = at[1] - fx.camY;
        sunZ = at[2] - fx.camZ;
    }

    /** Dissolução da montagem em milésimos: 1000 antes de montar, 0 com a forma completa. */
    int disMilli() {
        return (int) Math.round((1.0 - Ease.cl(a)) * 1000.0);
    }

    /** Sprite de frente para a câmera no ponto local (x, y, z); {@code size} é o meio lado em pixels. */
    void spr(FxSheet sheet, int frame, double x, double y, double z, double size, int rgb, double alpha,
             double angle, int dis) {
        scene.frame().toWorld(x, y, z, at);
        sprCam(sheet, frame, (float) (at[0] - fx.camX), (float) (at[1] - fx.camY), (float) (at[2] - fx.camZ),
                size, rgb, alpha, angle, dis);
    }

    /** Como {@link #spr}, com o ponto já no mundo relativo à câmera. */
    void sprCam(FxSheet sheet, int frame, float x, float y, float z, double size, int rgb, double alpha,
                double angle, int dis) {
        if (FxDraw.sprite(buffers.getBuffer(FxTypes.of(sheet)), fx, sheet, frame, x, y, z, (float) (size * PX),
                (float) angle, rgb, (float) alpha, dis, light(sheet))) {
            sprites++;
        }
    }

    /** Decalque no plano dos eixos locais {@code axisA} e {@code axisB}. */
    void dec(FxSheet sheet, int frame, double x, double y, double z, double[] a1, double[] a2, double size, int rgb,
             double alpha, double angle, int dis) {
        scene.frame().toWorld(x, y, z, at);
        unit(a1, axisA);
        unit(a2, axisB);
        if (FxDraw.decal(buffers.getBuffer(FxTypes.of(sheet)), sheet, frame,
                (float) (at[0] - fx.camX), (float) (at[1] - fx.camY), (float) (at[2] - fx.camZ),
                (float) axisA[0], (float) axisA[1], (float) axisA[2],
                (float) axisB[0], (float) axisB[1], (float) axisB[2],
                (float) (size * PX), (float) angle, rgb, (float) alpha, dis, light(sheet))) {
            sprites++;
        }
    }

    /** Fita pelos {@code n} primeiros pontos de {@code buffer} (locais, larguras em pixels). */
    void ribbon(FxSheet sheet, int frame, FxRibbon.Buffer buffer, int n, int rgb, double tile, double scroll,
                int dis) {
        int count = Math.min(n, FxRibbon.MAX);
        for (int i = 0; i < count; i++) {
            scene.frame().toWorld(buffer.pts[i * 3], buffer.pts[i * 3 + 1], buffer.pts[i * 3 + 2], at);
            world.pts[i * 3] = (float) (at[0] - fx.camX);
            world.pts[i * 3 + 1] = (float) (at[1] - fx.camY);
            world.pts[i * 3 + 2] = (float) (at[2] - fx.camZ);
            world.w[i] = (float) (buffer.w[i] * PX);
            world.a[i] = buffer.a[i];
        }
        if (FxDraw.ribbon(buffers.getBuffer(FxTypes.of(sheet)), fx, sheet, frame, world, count, rgb,
                (float) (tile * PX), (float) scroll, dis, light(sheet))) {
            ribbons++;
        }
    }

    /** Ângulo na tela (radianos) da reta do ponto local {@code from} ao {@code to}. */
    double screenAngle(double[] from, double[] to) {
        ndc(from, ndcA);
        ndc(to, ndcB);
        return Math.atan2(ndcB[1] - ndcA[1], ndcB[0] - ndcA[0]);
    }

    private void ndc(double[] local, float[] out) {
        scene.frame().toWorld(local[0], local[1], local[2], at);
        fx.ndc((float) (at[0] - fx.camX), (float) (at[1] - fx.camY), (float) (at[2] - fx.camZ), out);
    }

    private void unit(double[] localDir, double[] out) {
        scene.frame().dirToWorld(localDir[0], localDir[1], localDir[2], out);
        double l = Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
        if (l > 0) {
            out[0] /= l;
            out[1] /= l;
            out[2] /= l;
        }
    }

    private int light(FxSheet sheet) {
        return sheet.layer() == FxSheet.Layer.INK ? sunLight : FULL_BRIGHT;
    }
}
