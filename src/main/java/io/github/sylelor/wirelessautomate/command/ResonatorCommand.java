/*
 * Provides an operator-only "resonator <pos>" command with two branches, info and dial. Both
 * branches first pass through core, which accepts only a loaded position holding a resonance core
 * and fails otherwise. info reports tuning, output, contents, mode and interference as separate
 * chat lines to the caller, adding an eco line for the ultimate tier. dial sets the core's dial
 * and broadcasts the value the core then reports.
 */
package io.github.sylelor.wirelessautomate.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.resonator.CoreInterference;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorStatus;
import io.github.sylelor.wirelessautomate.resonator.Tuning;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Operator command for a placed resonance core: read its tuning, output and contents,
 * or set its dial.
 */
public final class ResonatorCommand {

    /**
     * Every translation key in this command is this prefix plus a suffix.
     */
    private static final String KEY = "command.wirelessautomate.resonator.";

    private static final DynamicCommandExceptionType NOT_CORE = new DynamicCommandExceptionType(
            pos -> Component.translatable(KEY + "not_core", pos));

    private ResonatorCommand() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The whole tree, including info, requires gamemaster permission level.
        return Commands.literal("resonator")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.literal("info")
                                .executes(context -> info(context.getSource(), core(context))))
                        .then(Commands.literal("dial")
                                .then(Commands.argument("mhz", DoubleArgumentType.doubleArg(Tuning.MIN_MHZ, Tuning.MAX_MHZ))
                                        .executes(context -> dial(context.getSource(), core(context),
                                                DoubleArgumentType.getDouble(context, "mhz"))))));
    }

    private static ResonanceCoreBlockEntity core(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        // The command fails before any lookup if the position is not loaded.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, level, "pos");
        // A missing block entity or a different kind both give NOT_CORE, quoting the short form of
        // the position, such as "1, 64, -3".
        if (level.getBlockEntity(pos) instanceof ResonanceCoreBlockEntity core) {
            return core;
        }
        throw NOT_CORE.create(pos.toShortString());
    }

    private static int info(CommandSourceStack source, ResonanceCoreBlockEntity core) {
        // Example: station 100.00 with dial 99.50 gives an offset of 0.50, and an efficiency of
        // 0.874 rounds to 87.
        Component tuning = Component.translatable(KEY + "info.tuning",
                mhz(core.station()), mhz(core.dial()), mhz(Math.abs(core.station() - core.dial())),
                Math.round(core.efficiency() * 100.0));
        Component output = Component.translatable(KEY + "info.output",
                TierCoreItem.grouped(core.generationPerTick()),
                TierCoreItem.grouped(core.energy()),
                TierCoreItem.grouped(core.capacity()));
        Component contents = Component.translatable(KEY + "info.contents",
                ResonatorStatus.crystals(core), core.chambers(), core.redstone(),
                ResonanceCoreBlockEntity.MAX_REDSTONE);
        Component mode = Component.translatable(KEY + "info.mode",
                ResonatorStatus.mode(core), Component.translatable(KEY + (core.hasTuner() ? "yes" : "no")));
        Component interference = interference(core.interference());
        // Each section is sent as its own line, header first. The false flag keeps the lines from
        // being broadcast to operators.
        source.sendSuccess(() -> Component.translatable(KEY + "info.header",
                Component.translatable(core.tier().translationKey()),
                core.getBlockPos().toShortString(),
                Component.translatable(core.formed() ? KEY + "formed" : KEY + "loose")), false);
        source.sendSuccess(() -> tuning, false);
        source.sendSuccess(() -> output, false);
        source.sendSuccess(() -> contents, false);
        source.sendSuccess(() -> mode, false);
        source.sendSuccess(() -> interference, false);
        if (core.tier() == RouterTier.ULTIMATE) {
            // Example: factor 1.25 gives "25.0", which becomes "25", while 1.125 gives "12.5".
            // With one decimal place, removing ".0" drops only a zero fraction.
            String bonus = String.format(Locale.ROOT, "%.1f",
                    (core.eco().factor() - 1.0) * 100.0).replace(".0", "");
            source.sendSuccess(() -> Component.translatable(KEY + "info.eco",
                    TierCoreItem.grouped(core.eco().value()), bonus), false);
        }
        return 1;
    }

    private static Component interference(CoreInterference interference) {
        // A loss of zero or less is shown as no interference and leaves out the nearest value.
        if (interference.lossPermille() <= 0) {
            return Component.translatable(KEY + "info.interference.none");
        }
        // Per mille divided by ten gives a percent. For example, 125 gives "12.5" and 50 gives
        // "5".
        String loss = String.format(Locale.ROOT, "%.1f",
                interference.lossPermille() / 10.0).replace(".0", "");
        return Component.translatable(KEY + "info.interference", loss, interference.nearest());
    }

    private static int dial(CommandSourceStack source, ResonanceCoreBlockEntity core, double mhz) {
        core.setDial(mhz);
        // The message reads the dial back from the core instead of repeating the argument. The
        // true flag broadcasts it to operators.
        source.sendSuccess(() -> Component.translatable(KEY + "dial", mhz(core.dial())), true);
        return 1;
    }

    private static String mhz(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. Values
        // always show two decimals.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
