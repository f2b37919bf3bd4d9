/*
 * Classifies chamber byte codes as rechargeable (codes 3 and 4), ranks a chamber among the
 * rechargeable ones before it, and passes that rank to RechargeRank against the view's rechargers
 * once a recharge has started. Progress turns elapsed server ticks into 0..1, and fall eases that
 * into a visibility factor.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.RechargeRank;

/**
 * Quais câmaras estão sendo recarregadas e quanto a recarga já avançou.
 */
final class ArmilarRecharge {

    private static final byte DULL = 3;
    private static final byte CRACKED = 5;

    private ArmilarRecharge() {}

    static boolean rechargeable(byte code) {
        return code >= DULL && code < CRACKED;
    }

    /**
     * Only rechargeable chambers are counted. With codes {3, 6, 4}, chamber 2 gets rank 1 and
     * chamber 1 gets -1.
     */
    static int rank(int chamber, byte[] chambers) {
        if (!rechargeable(chambers[chamber])) return -1;
        int rank = 0;
        for (int i = 0; i < chamber; i++) if (rechargeable(chambers[i])) rank++;
        return rank;
    }

    static boolean isRecharging(int chamber, byte[] chambers, ChamberView view) {
        return view.rechargeStart() >= 0
                && RechargeRank.includes(rank(chamber, chambers), view.rechargers());
    }

    static int firstRecharging(byte[] chambers, ChamberView view) {
        for (int i = 0; i < chambers.length; i++) {
            if (isRecharging(i, chambers, view)) return i;
        }
        return -1;
    }

    /** 0 se não está recarregando; sobe até 1 ao longo da recarga. */
    static double progress(int chamber, byte[] chambers, double serverTicks, ChamberView view) {
        if (!isRecharging(chamber, chambers, view)) return 0;
        return Math.clamp((serverTicks - view.rechargeStart()) / view.rechargeTicks(), 0, 1);
    }

    /** 1 = plenamente visível, 0 = fundo. */
    static double fall(double progress) {
        double c = Math.clamp(progress, 0, 1);
        // Inverted smoothstep: progress 0.5 gives 0.5, and 0.25 gives 0.84375.
        return 1 - c * c * (3 - 2 * c);
    }
}
