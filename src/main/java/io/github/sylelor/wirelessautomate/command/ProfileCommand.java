/*
 * Prints four cost lines for operators: the resonator snapshot, the signal screen manager's cost,
 * the art sender's queue and bytes, and the network engine's flow sampler cost. Each line is a
 * translated component whose timing arguments pass through micros.
 */
package io.github.sylelor.wirelessautomate.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.resonator.ResonatorProfile;
import io.github.sylelor.wirelessautomate.tv.TvArtSender;
import io.github.sylelor.wirelessautomate.tv.TvManager;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** {@code /wa profile}: what the resonators, the signal screens and the engine's sampling cost the server. Operators only. */
final class ProfileCommand {

    private static final String KEY = "command.wirelessautomate.profile.";

    private ProfileCommand() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("profile")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> show(context.getSource()));
    }

    private static int show(CommandSourceStack source) {
        ResonatorProfile.Snapshot resonators = ResonatorProfile.snapshot();
        // The counts stay Integers: readers of this line take them back as numbers.
        send(source, Component.translatable(KEY + "resonator", resonators.cores(), resonators.formed(),
                micros(resonators.averageManagerNanos()), micros(resonators.averageRevalidationNanos())));
        TvManager.Cost tv = TvManager.cost();
        send(source, Component.translatable(KEY + "tv", tv.loaded(), tv.watched(), tv.packets(),
                micros(tv.averageNanos()), micros(tv.peakNanos())));
        // The art cost takes the current server tick count as its reference point.
        TvArtSender.Cost art = TvArtSender.cost(source.getServer().getTickCount());
        send(source, Component.translatable(KEY + "tv_art", art.queued(), art.players(), art.lastSecondBytes(),
                art.totalBytes()));
        FlowSampler.Cost engine = NetworkManager.get().flows().cost();
        send(source, Component.translatable(KEY + "engine", engine.watchers(), engine.samples(),
                micros(engine.averageNanos()), micros(engine.peakNanos())));
        return 1;
    }

    private static void send(CommandSourceStack source, Component line) {
        // False keeps the lines with the sender: they are not broadcast to other operators as
        // admin messages.
        source.sendSuccess(() -> line, false);
    }

    /**
     * Converts nanoseconds to microseconds with one decimal. Locale.ROOT keeps a dot as the
     * separator whatever the server's locale, so 12345 ns prints as 12.3.
     */
    private static String micros(double nanos) {
        return String.format(Locale.ROOT, "%.1f", nanos / 1000.0);
    }
}
