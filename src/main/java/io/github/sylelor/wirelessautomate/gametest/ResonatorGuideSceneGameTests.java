/*
 * Checks the guide scene file against the assembled Armilar, line by line. The scene's non-blank
 * lines are paired by index with the layout members from ResonatorBill. Each line is parsed by
 * regex, and its block's default state is passed through ResonatorFormation.formedState for that
 * member. The result is compared as a name-to-value property map. Mismatches are collected into
 * one list and reported in a single assertion, so one run shows every bad line.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBill;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A cena do guia usa o estado montado: cada linha da cena tem de bater com o
 * formedState do membro correspondente da Armilar (posição, bloco e
 * propriedades).
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorGuideSceneGameTests {

	private ResonatorGuideSceneGameTests() {}

	/**
	 * The path is relative and is resolved against each ancestor of the working directory, so the
	 * test runs from any subfolder of the project.
	 */
	private static final Path SCENE = Path.of("scripts", "guide", "resonator_scene.txt");
	/**
	 * Groups 1 to 4 capture the block id and the x, y, z coordinates. Group 5 captures the whole
	 * run of p:name="value" attributes, which PROPERTY then splits one by one.
	 */
	private static final Pattern LINE = Pattern.compile(
			"<Block id=\"([a-z0-9_.:-]+)\" x=\"(\\d+)\" y=\"(\\d+)\" z=\"(\\d+)\"((?: p:[a-z_]+=\"[^\"]*\")*) />");
	private static final Pattern PROPERTY = Pattern.compile("p:([a-z_]+)=\"([^\"]*)\"");

	@GameTest(template = "empty")
	public static void cenaDoGuiaUsaOEstadoMontado(GameTestHelper helper) {
		List<String> lines = sceneLines(helper);
		List<ResonatorLayout.Member> members = ResonatorBill.of().members();

		// Checking the sizes first keeps the index loop below from reading past the end of the
		// shorter list, because assertTrue throws on failure.
		helper.assertTrue(lines.size() == members.size(),
				"a cena tem " + lines.size() + " linhas e a Armilar " + members.size() + " membros");
		// cada linha é conferida com o membro de mesmo índice
		List<String> errors = new ArrayList<>();
		// Matching is by index, so the scene must list blocks in exactly the order of the layout
		// members.
		for (int i = 0; i < members.size(); i++) compare(members.get(i), lines.get(i), errors);

		helper.assertTrue(errors.isEmpty(),
				"a cena do guia difere do formedState: " + String.join("; ", errors));
		helper.succeed();
	}

	/** Confere um membro com a sua linha: posição, bloco e estado. */
	private static void compare(ResonatorLayout.Member member, String line, List<String> errors) {
		Matcher matcher = LINE.matcher(line);
		if (!matcher.matches()) {
			errors.add("linha fora do formato: " + line);
			return;
		}
		String where = member.part() + " (" + member.x() + ", " + member.y() + ", " + member.z() + ")";
		// A position mismatch returns early, since comparing the block and properties of a
		// misplaced line would only add noise.
		if (Integer.parseInt(matcher.group(2)) != member.x()
				|| Integer.parseInt(matcher.group(3)) != member.y()
				|| Integer.parseInt(matcher.group(4)) != member.z()) {
			errors.add(where + ": a linha est\u00e1 em outra posi\u00e7\u00e3o: " + line);
			return;
		}
		Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(matcher.group(1)));
		BlockState state = ResonatorFormation.formedState(sceneDefault(block), member);
		// Map equality ignores insertion order, so only the property names and values matter. An
		// extra or missing property in the scene fails the check.
		Map<String, String> expected = new LinkedHashMap<>();
		for (Property<?> property : state.getProperties())
			expected.put(property.getName(), valueName(state, property));

		Map<String, String> written = new LinkedHashMap<>();
		Matcher properties = PROPERTY.matcher(matcher.group(5));
		while (properties.find()) written.put(properties.group(1), properties.group(2));

		// as propriedades têm de bater exatamente, sem sobra nem falta
		if (!expected.equals(written)) errors.add(where + " " + matcher.group(1)
				+ ": formedState " + expected + ", cena " + written);
	}

	/** Estado padrão do bloco na cena; o núcleo entra com o tier Emerald. */
	private static BlockState sceneDefault(Block block) {
		BlockState state = block.defaultBlockState();
		// The core is compared with tier EMERALD rather than its default tier, so the scene must
		// write that tier for the core.
		return block instanceof ResonanceCoreBlock ? state.setValue(RouterBlock.TIER, RouterTier.EMERALD) : state;
	}

	private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
		// The type parameter ties getValue and getName to the same T, yielding the serialized name
		// used in the scene attributes.
		return property.getName(state.getValue(property));
	}

	/** Acha a cena subindo a partir do diretório atual e devolve as linhas não
	 * vazias. */
	private static List<String> sceneLines(GameTestHelper helper) {
		Path dir = Path.of("").toAbsolutePath();
		while (dir != null && !Files.isRegularFile(dir.resolve(SCENE))) dir = dir.getParent();
		if (dir == null) {
			helper.fail("n\u00e3o achei " + SCENE + " subindo a partir de " + Path.of("").toAbsolutePath());
			// helper.fail throws, so this return is only there to satisfy the compiler.
			return List.of();
		}
		try {
			// Blank lines are dropped so that spacing in the file does not shift the
			// line-to-member pairing.
			return Files.readAllLines(dir.resolve(SCENE), StandardCharsets.UTF_8).stream()
					.filter(line -> !line.isBlank()).toList();
		} catch (IOException e) {
			helper.fail("n\u00e3o consegui ler " + dir.resolve(SCENE) + ": " + e);
			return List.of();
		}
	}
}
