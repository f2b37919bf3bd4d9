/*
 * Builds the collision shapes for the resonator multiblock's blocks from two text tables and
 * serves them per block state. At class load, girar parses every entry of BASES into boxes and
 * precomputes four quarter-turn rotations of each shape into GIRADAS. forma then finds a state's
 * ESTADOS line by block name and canonical key, and picks the base shape and rotation that line
 * names. tabela walks every possible state of a block, builds each key with chave and par, and
 * calls forma, so one state without an entry makes the whole call throw. GIRADAS must stay
 * declared after BASES, because static fields are initialized in textual order.
 */
package io.github.sylelor.wirelessautomate.resonator;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Formas de colisão dos blocos do multibloco: cada base lista caixas no formato
 * {@code nome=x0,y0,z0,x1,y1,z1;…} (escala 1/16), girada de 90° em 90° para o
 * giro de cada estado. {@code ESTADOS} liga cada estado (bloco e chave) a uma
 * base e a um giro em graus.
 */
final class ArmilarShapes {

    /**
     * These names match the first field of the ESTADOS lines, which is what forma compares its
     * bloco argument against; a name with no lines there makes forma throw
     * IllegalArgumentException.
     */
    static final String CASING = "resonator_casing";
    static final String COLUMN = "resonator_column";
    static final String CRADLE = "resonator_cradle";
    static final String ENERGY_PORT = "resonator_energy_port";
    static final String CRYSTAL_PORT = "resonator_crystal_port";
    static final String TUNER = "resonator_tuner";
    static final String RESONANCE_CORE = "resonance_core";

    /**
     * Each entry is a base name, one "=", then boxes separated by ";", each box six integers
     * x0,y0,z0,x1,y1,z1 in sixteenths of a block. The text is parsed only once, by girar, and the
     * names are what the third field of ESTADOS refers to. A name may contain "/" but not "=",
     * since girar splits on the first "=" and reads only the first two pieces. A box with fewer
     * than six numbers, or a number that does not parse, fails class initialization.
     */
    private static final String[] BASES = {
            "resonator_casing_loose=0,0,0,16,16,16",
            "resonator_column_loose=1,0,1,15,3,15;4,3,4,12,16,12;2,13,2,14,16,4;2,13,4,4,16,14;12,13,4,14,16,14;4,13,12,12,16,14",
            "resonator_cradle_loose=1,0,1,15,3,15;5,3,5,11,12,11;2,10,2,14,11,5;2,10,5,5,11,14;11,10,5,14,11,14;5,10,11,11,11,14;2,11,2,14,14,3;2,11,3,3,14,14;13,11,3,14,14,14;3,11,13,13,14,14",
            "resonance_core_basic_loose=0,0,1,16,16,16;4,4,0,12,12,1",
            "resonator_energy_port_loose=0,0,2,16,16,16;2,6,0,5,10,2;11,6,0,14,10,2",
            "resonator_crystal_port_loose=0,0,2,16,16,16;4,4,1,12,12,2;12,6,1,13,10,2",
            "resonator_tuner_loose=0,0,2,16,16,16;3,3,1,13,13,2;7,7,0,9,9,1",
            "armilar/casing_p00=10,0,0,16,3,16;8,0,2,10,3,16;6,0,4,8,3,16;4,0,6,6,3,16;2,0,8,4,3,16;0,0,10,2,3,16;12,3,2,16,14,16;10,3,4,12,14,16;8,3,6,10,14,16;6,3,8,8,14,16;4,3,10,6,14,16;2,3,12,4,14,16;14,14,4,16,16,16;12,14,6,14,16,16;10,14,8,12,16,16;8,14,10,10,16,16;6,14,12,8,16,16;4,14,14,6,16,16",
            "armilar/casing_p01=0,0,0,16,3,16;2,3,0,16,14,16;4,14,0,16,16,16",
            "armilar/casing_p04=0,0,0,16,3,6;2,0,6,16,3,8;4,0,8,16,3,10;6,0,10,16,3,12;8,0,12,16,3,14;10,0,14,16,3,16;2,3,0,16,14,4;4,3,4,16,14,6;6,3,6,16,14,8;8,3,8,16,14,10;10,3,10,16,14,12;12,3,12,16,14,14;4,14,0,16,16,2;6,14,2,16,16,4;8,14,4,16,16,6;10,14,6,16,16,8;12,14,8,16,16,10;14,14,10,16,16,12",
            "armilar/casing_p10=0,0,0,16,3,16;0,3,2,16,14,16;0,14,4,16,16,16",
            "armilar/casing_p14=0,0,0,16,3,16;0,3,0,16,14,14;0,14,0,16,16,12",
            "armilar/casing_p40=0,0,0,6,3,16;6,0,2,8,3,16;8,0,4,10,3,16;10,0,6,12,3,16;12,0,8,14,3,16;14,0,10,16,3,16;0,3,2,4,14,16;4,3,4,6,14,16;6,3,6,8,14,16;8,3,8,10,14,16;10,3,10,12,14,16;12,3,12,14,14,16;0,14,4,2,16,16;2,14,6,4,16,16;4,14,8,6,16,16;6,14,10,8,16,16;8,14,12,10,16,16;10,14,14,12,16,16",
            "armilar/casing_p41=0,0,0,16,3,16;0,3,0,14,14,16;0,14,0,12,16,16",
            "armilar/casing_p44=0,0,0,16,3,6;0,0,6,14,3,8;0,0,8,12,3,10;0,0,10,10,3,12;0,0,12,8,3,14;0,0,14,6,3,16;0,3,0,14,14,4;0,3,4,12,14,6;0,3,6,10,14,8;0,3,8,8,14,10;0,3,10,6,14,12;0,3,12,4,14,14;0,14,0,12,16,2;0,14,2,10,16,4;0,14,4,8,16,6;0,14,6,6,16,8;0,14,8,4,16,10;0,14,10,2,16,12",
            "armilar/column_lower=12,0,12,16,16,16",
            "armilar/cradle_lower=4,0,2,12,2,14;3,0,3,4,2,13;12,0,3,13,2,13;2,0,4,3,2,12;13,0,4,14,2,12;5,2,5,11,16,11",
            "armilar/column_upper=12,0,12,16,14,16",
            "armilar/cradle_upper=5,0,4,11,4,12;4,0,5,5,4,11;11,0,5,12,4,11;3,2,3,13,6,4;3,2,4,5,4,5;11,2,4,13,4,5;3,2,5,4,6,13;12,2,5,13,6,13;4,2,11,5,4,13;11,2,11,12,4,13;5,2,12,11,6,13;3,4,4,4,6,5;12,4,4,13,6,5;4,4,12,5,6,13;11,4,12,12,6,13",
            "armilar/core_basic=0,0,0,16,3,16;0,3,0,16,14,14;0,5,14,16,10,15;0,14,0,16,16,12",
            "armilar/energy_port=0,0,0,16,3,16;0,3,0,16,14,14;2,6,14,6,10,16;10,6,14,14,10,16;0,14,0,16,16,12",
            "armilar/crystal_port=0,0,0,16,3,16;0,3,0,16,14,14;1,4,14,15,11,15;5,7,15,11,8,16;0,14,0,16,16,12",
            "armilar/tuner=0,0,0,16,3,16;0,3,0,16,14,14;4,4,14,12,12,15;0,14,0,16,16,12",
    };

    /**
     * Each line is block|key|base|degrees. The key lists properties as name=value, sorted by name
     * and joined by commas, exactly as chave builds it: facing before position, corner before
     * part, facing,formed,tier. Degrees must be 0, 90, 180 or 270, because forma divides by 90 to
     * index the four rotations, for example 270 / 90 = 3. Each turn moves the base's east side to
     * the south, so a detail drawn on the south face at 0 ends up facing west at 90 and east at
     * 270. Rotating the full-cube casing base gives the same cube, so its degrees do not change
     * the result.
     */
    private static final String[] ESTADOS = {
            "resonator_casing|facing=south,position=loose|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p00|armilar/casing_p00|0",
            "resonator_casing|facing=south,position=p01|armilar/casing_p01|0",
            "resonator_casing|facing=south,position=p03|armilar/casing_p01|0",
            "resonator_casing|facing=south,position=p04|armilar/casing_p04|0",
            "resonator_casing|facing=south,position=p10|armilar/casing_p10|0",
            "resonator_casing|facing=south,position=p11|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p12|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p13|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p14|armilar/casing_p14|0",
            "resonator_casing|facing=south,position=p20|armilar/casing_p10|0",
            "resonator_casing|facing=south,position=p21|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p22|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p23|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p30|armilar/casing_p10|0",
            "resonator_casing|facing=south,position=p31|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p32|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p33|resonator_casing_loose|0",
            "resonator_casing|facing=south,position=p34|armilar/casing_p14|0",
            "resonator_casing|facing=south,position=p40|armilar/casing_p40|0",
            "resonator_casing|facing=south,position=p41|armilar/casing_p41|0",
            "resonator_casing|facing=south,position=p43|armilar/casing_p41|0",
            "resonator_casing|facing=south,position=p44|armilar/casing_p44|0",
            "resonator_casing|facing=west,position=loose|resonator_casing_loose|0",
            "resonator_casing|facing=west,position=p00|armilar/casing_p00|90",
            "resonator_casing|facing=west,position=p01|armilar/casing_p01|90",
            "resonator_casing|facing=west,position=p03|armilar/casing_p01|90",
            "resonator_casing|facing=west,position=p04|armilar/casing_p04|90",
            "resonator_casing|facing=west,position=p10|armilar/casing_p10|90",
            "resonator_casing|facing=west,position=p11|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p12|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p13|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p14|armilar/casing_p14|90",
            "resonator_casing|facing=west,position=p20|armilar/casing_p10|90",
            "resonator_casing|facing=west,position=p21|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p22|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p23|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p30|armilar/casing_p10|90",
            "resonator_casing|facing=west,position=p31|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p32|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p33|resonator_casing_loose|90",
            "resonator_casing|facing=west,position=p34|armilar/casing_p14|90",
            "resonator_casing|facing=west,position=p40|armilar/casing_p40|90",
            "resonator_casing|facing=west,position=p41|armilar/casing_p41|90",
            "resonator_casing|facing=west,position=p43|armilar/casing_p41|90",
            "resonator_casing|facing=west,position=p44|armilar/casing_p44|90",
            "resonator_casing|facing=north,position=loose|resonator_casing_loose|0",
            "resonator_casing|facing=north,position=p00|armilar/casing_p00|180",
            "resonator_casing|facing=north,position=p01|armilar/casing_p01|180",
            "resonator_casing|facing=north,position=p03|armilar/casing_p01|180",
            "resonator_casing|facing=north,position=p04|armilar/casing_p04|180",
            "resonator_casing|facing=north,position=p10|armilar/casing_p10|180",
            "resonator_casing|facing=north,position=p11|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p12|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p13|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p14|armilar/casing_p14|180",
            "resonator_casing|facing=north,position=p20|armilar/casing_p10|180",
            "resonator_casing|facing=north,position=p21|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p22|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p23|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p30|armilar/casing_p10|180",
            "resonator_casing|facing=north,position=p31|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p32|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p33|resonator_casing_loose|180",
            "resonator_casing|facing=north,position=p34|armilar/casing_p14|180",
            "resonator_casing|facing=north,position=p40|armilar/casing_p40|180",
            "resonator_casing|facing=north,position=p41|armilar/casing_p41|180",
            "resonator_casing|facing=north,position=p43|armilar/casing_p41|180",
            "resonator_casing|facing=north,position=p44|armilar/casing_p44|180",
            "resonator_casing|facing=east,position=loose|resonator_casing_loose|0",
            "resonator_casing|facing=east,position=p00|armilar/casing_p00|270",
            "resonator_casing|facing=east,position=p01|armilar/casing_p01|270",
            "resonator_casing|facing=east,position=p03|armilar/casing_p01|270",
            "resonator_casing|facing=east,position=p04|armilar/casing_p04|270",
            "resonator_casing|facing=east,position=p10|armilar/casing_p10|270",
            "resonator_casing|facing=east,position=p11|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p12|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p13|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p14|armilar/casing_p14|270",
            "resonator_casing|facing=east,position=p20|armilar/casing_p10|270",
            "resonator_casing|facing=east,position=p21|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p22|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p23|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p30|armilar/casing_p10|270",
            "resonator_casing|facing=east,position=p31|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p32|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p33|resonator_casing_loose|270",
            "resonator_casing|facing=east,position=p34|armilar/casing_p14|270",
            "resonator_casing|facing=east,position=p40|armilar/casing_p40|270",
            "resonator_casing|facing=east,position=p41|armilar/casing_p41|270",
            "resonator_casing|facing=east,position=p43|armilar/casing_p41|270",
            "resonator_casing|facing=east,position=p44|armilar/casing_p44|270",
            "resonator_column|corner=se,part=loose|resonator_column_loose|0",
            "resonator_column|corner=se,part=lower|armilar/column_lower|0",
            "resonator_column|corner=se,part=upper|armilar/column_upper|0",
            "resonator_column|corner=sw,part=loose|resonator_column_loose|0",
            "resonator_column|corner=sw,part=lower|armilar/column_lower|90",
            "resonator_column|corner=sw,part=upper|armilar/column_upper|90",
            "resonator_column|corner=nw,part=loose|resonator_column_loose|0",
            "resonator_column|corner=nw,part=lower|armilar/column_lower|180",
            "resonator_column|corner=nw,part=upper|armilar/column_upper|180",
            "resonator_column|corner=ne,part=loose|resonator_column_loose|0",
            "resonator_column|corner=ne,part=lower|armilar/column_lower|270",
            "resonator_column|corner=ne,part=upper|armilar/column_upper|270",
            "resonator_cradle|part=loose|resonator_cradle_loose|0",
            "resonator_cradle|part=lower|armilar/cradle_lower|0",
            "resonator_cradle|part=upper|armilar/cradle_upper|0",
            "resonator_energy_port|facing=north,formed=false|resonator_energy_port_loose|0",
            "resonator_energy_port|facing=north,formed=true|armilar/energy_port|180",
            "resonator_energy_port|facing=south,formed=false|resonator_energy_port_loose|180",
            "resonator_energy_port|facing=south,formed=true|armilar/energy_port|0",
            "resonator_energy_port|facing=east,formed=false|resonator_energy_port_loose|90",
            "resonator_energy_port|facing=east,formed=true|armilar/energy_port|270",
            "resonator_energy_port|facing=west,formed=false|resonator_energy_port_loose|270",
            "resonator_energy_port|facing=west,formed=true|armilar/energy_port|90",
            "resonator_crystal_port|facing=north,formed=false|resonator_crystal_port_loose|0",
            "resonator_crystal_port|facing=north,formed=true|armilar/crystal_port|180",
            "resonator_crystal_port|facing=south,formed=false|resonator_crystal_port_loose|180",
            "resonator_crystal_port|facing=south,formed=true|armilar/crystal_port|0",
            "resonator_crystal_port|facing=east,formed=false|resonator_crystal_port_loose|90",
            "resonator_crystal_port|facing=east,formed=true|armilar/crystal_port|270",
            "resonator_crystal_port|facing=west,formed=false|resonator_crystal_port_loose|270",
            "resonator_crystal_port|facing=west,formed=true|armilar/crystal_port|90",
            "resonator_tuner|facing=north,formed=false|resonator_tuner_loose|0",
            "resonator_tuner|facing=north,formed=true|armilar/tuner|180",
            "resonator_tuner|facing=south,formed=false|resonator_tuner_loose|180",
            "resonator_tuner|facing=south,formed=true|armilar/tuner|0",
            "resonator_tuner|facing=east,formed=false|resonator_tuner_loose|90",
            "resonator_tuner|facing=east,formed=true|armilar/tuner|270",
            "resonator_tuner|facing=west,formed=false|resonator_tuner_loose|270",
            "resonator_tuner|facing=west,formed=true|armilar/tuner|90",
            "resonance_core|facing=north,formed=false,tier=basic|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=basic|armilar/core_basic|180",
            "resonance_core|facing=north,formed=false,tier=advanced|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=advanced|armilar/core_basic|180",
            "resonance_core|facing=north,formed=false,tier=elite|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=elite|armilar/core_basic|180",
            "resonance_core|facing=north,formed=false,tier=emerald|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=emerald|armilar/core_basic|180",
            "resonance_core|facing=north,formed=false,tier=allthemodium|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=allthemodium|armilar/core_basic|180",
            "resonance_core|facing=north,formed=false,tier=vibranium|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=vibranium|armilar/core_basic|180",
            "resonance_core|facing=north,formed=false,tier=unobtainium|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=unobtainium|armilar/core_basic|180",
            "resonance_core|facing=north,formed=false,tier=ultimate|resonance_core_basic_loose|0",
            "resonance_core|facing=north,formed=true,tier=ultimate|armilar/core_basic|180",
            "resonance_core|facing=south,formed=false,tier=basic|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=basic|armilar/core_basic|0",
            "resonance_core|facing=south,formed=false,tier=advanced|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=advanced|armilar/core_basic|0",
            "resonance_core|facing=south,formed=false,tier=elite|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=elite|armilar/core_basic|0",
            "resonance_core|facing=south,formed=false,tier=emerald|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=emerald|armilar/core_basic|0",
            "resonance_core|facing=south,formed=false,tier=allthemodium|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=allthemodium|armilar/core_basic|0",
            "resonance_core|facing=south,formed=false,tier=vibranium|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=vibranium|armilar/core_basic|0",
            "resonance_core|facing=south,formed=false,tier=unobtainium|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=unobtainium|armilar/core_basic|0",
            "resonance_core|facing=south,formed=false,tier=ultimate|resonance_core_basic_loose|180",
            "resonance_core|facing=south,formed=true,tier=ultimate|armilar/core_basic|0",
            "resonance_core|facing=east,formed=false,tier=basic|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=basic|armilar/core_basic|270",
            "resonance_core|facing=east,formed=false,tier=advanced|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=advanced|armilar/core_basic|270",
            "resonance_core|facing=east,formed=false,tier=elite|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=elite|armilar/core_basic|270",
            "resonance_core|facing=east,formed=false,tier=emerald|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=emerald|armilar/core_basic|270",
            "resonance_core|facing=east,formed=false,tier=allthemodium|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=allthemodium|armilar/core_basic|270",
            "resonance_core|facing=east,formed=false,tier=vibranium|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=vibranium|armilar/core_basic|270",
            "resonance_core|facing=east,formed=false,tier=unobtainium|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=unobtainium|armilar/core_basic|270",
            "resonance_core|facing=east,formed=false,tier=ultimate|resonance_core_basic_loose|90",
            "resonance_core|facing=east,formed=true,tier=ultimate|armilar/core_basic|270",
            "resonance_core|facing=west,formed=false,tier=basic|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=basic|armilar/core_basic|90",
            "resonance_core|facing=west,formed=false,tier=advanced|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=advanced|armilar/core_basic|90",
            "resonance_core|facing=west,formed=false,tier=elite|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=elite|armilar/core_basic|90",
            "resonance_core|facing=west,formed=false,tier=emerald|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=emerald|armilar/core_basic|90",
            "resonance_core|facing=west,formed=false,tier=allthemodium|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=allthemodium|armilar/core_basic|90",
            "resonance_core|facing=west,formed=false,tier=vibranium|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=vibranium|armilar/core_basic|90",
            "resonance_core|facing=west,formed=false,tier=unobtainium|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=unobtainium|armilar/core_basic|90",
            "resonance_core|facing=west,formed=false,tier=ultimate|resonance_core_basic_loose|270",
            "resonance_core|facing=west,formed=true,tier=ultimate|armilar/core_basic|90",
    };

    /**
     * Maps each base name to four shapes, indexed by the number of quarter turns from 0 to 3. It
     * is filled once, during class initialization. If two BASES entries shared a name, the later
     * one would replace the earlier.
     */
    private static final Map<String, VoxelShape[]> GIRADAS = girar();

    /**
     * Only the static members are used, so the constructor is private and does nothing.
     */
    private ArmilarShapes() {
    }

    /**
     * For each base, the box list is parsed again for every one of the four turns, and each box is
     * rotated by caixa before being added. A parse error here surfaces as a failure of class
     * initialization, so the first use of the class fails rather than a single lookup.
     */
    private static Map<String, VoxelShape[]> girar() {
        Map<String, VoxelShape[]> formas = new Object2ObjectOpenHashMap<>();
        for (String base : BASES) {
            // partes[0] is the base name and partes[1] is the ";"-separated box list.
            var partes = base.split("=");
            var giros = new VoxelShape[4];
            for (int giro = 0; giro < 4; giro++) {
                // Starting from the empty shape lets the loop union boxes one at a time; a base
                // with no boxes would stay empty.
                VoxelShape forma = Shapes.empty();
                for (String texto : partes[1].split(";")) {
                    var c = Arrays.stream(texto.split(",")).mapToInt(Integer::parseInt).toArray();
                    // Shapes.or merges the rotated box into the shape built so far, so overlapping
                    // boxes become one volume.
                    forma = Shapes.or(forma, caixa(c[0], c[1], c[2], c[3], c[4], c[5], giro));
                }
                // Optimizing merges the union into fewer boxes, so collision checks on the stored
                // shape have less to test.
                giros[giro] = forma.optimize();
            }
            // The key is the text before "=", the name that ESTADOS refers to.
            formas.put(partes[0], giros);
        }
        return formas;
    }

    /**
     * Rotates one box about the vertical axis through the block's center, applying giro quarter
     * turns in sequence; y0 and y1 pass through unchanged. Each turn maps (x, z) to (16 - z, x).
     * Taking 16 minus the old maximum as the new minimum keeps ax <= bx and az <= bz. Example, the
     * column_lower box 12,0,12,16,16,16 at giro 1: novoAx = 16 - 16 = 0, novoBx = 16 - 12 = 4, z
     * becomes 12..16. The box moves from x 12..16 to x 0..4 at the same z, the southwest corner,
     * which is what ESTADOS pairs with corner=sw at 90. A second turn gives x 0..4, z 0..4, the
     * northwest corner used at 180.
     */
    private static VoxelShape caixa(int x0, int y0, int z0, int x1, int y1, int z1, int giro) {
        int ax = x0, az = z0, bx = x1, bz = z1;
        for (int i = 0; i < giro; i++) {
            // Both new values are computed before any variable is overwritten, because the z
            // update below reads the old ax and bx.
            int novoAx = 16 - bz;
            int novoBx = 16 - az;
            az = ax;
            bz = bx;
            ax = novoAx;
            bx = novoBx;
        }
        // Block.box takes coordinates in sixteenths and scales them to the 0..1 block range.
        return Block.box(ax, y0, az, bx, y1, bz);
    }

    /** Forma de um estado, pelo nome do bloco e pela chave canônica (propriedades por nome, ordem alfabética). */
    static VoxelShape forma(String bloco, String chave) {
        // The trailing "|" keeps the key from matching a line whose key merely begins with the
        // same text, such as the same pairs followed by another property.
        String prefixo = bloco + "|" + chave + "|";
        // A linear scan that stops at the first match, so with duplicate lines the earlier one
        // wins.
        for (String estado : ESTADOS) {
            if (estado.startsWith(prefixo)) {
                // The rest after the prefix is base|degrees. The bar is escaped because split
                // takes a regular expression, in which a bare "|" is alternation. Example:
                // forma("resonator_column", "corner=sw,part=lower") leaves
                // "armilar/column_lower|90" and returns rotation index 1.
                var partes = estado.substring(prefixo.length()).split("\\|");
                // A base name missing from GIRADAS makes get return null, so indexing it throws
                // NullPointerException. Degrees of 360 or more index past the four-element array.
                return GIRADAS.get(partes[0])[Integer.parseInt(partes[1]) / 90];
            }
        }
        // Reached for any state that has no ESTADOS line, including a key built with properties
        // the table does not know.
        throw new IllegalArgumentException("sem forma para " + bloco + " " + chave);
    }

    /** Mapeia cada estado possível do bloco à sua forma. */
    static Map<BlockState, VoxelShape> tabela(Block bloco, String nome) {
        // The map compares states by reference, so lookups must use the BlockState instances from
        // this block's own state definition, the same instances enumerated below.
        Map<BlockState, VoxelShape> tabela = new Reference2ObjectOpenHashMap<>();
        for (BlockState estado : bloco.getStateDefinition().getPossibleStates()) {
            tabela.put(estado, forma(nome, chave(estado)));
        }
        return tabela;
    }

    /**
     * Builds the canonical key forma expects, for example "facing=east,formed=true" for a port
     * facing east in its formed state. Properties are sorted by name so the key does not depend on
     * the order getProperties returns, which need not match the order written in ESTADOS.
     */
    private static String chave(BlockState estado) {
        // Sorting works on a new list, so the state's own collection is never reordered.
        List<Property<?>> propriedades = new ArrayList<>(estado.getProperties());
        propriedades.sort(Comparator.comparing(Property::getName));
        StringBuilder chave = new StringBuilder();
        for (Property<?> propriedade : propriedades) {
            // The comma goes only between pairs, so the key has no leading or trailing comma and
            // no spaces, as in the ESTADOS lines.
            if (chave.length() > 0) {
                chave.append(',');
            }
            chave.append(par(estado, propriedade));
        }
        return chave.toString();
    }

    /**
     * The type parameter ties the property and its value to one T, so getName can take the value
     * returned by getValue; through the wildcard Property<?> in chave this call would not compile.
     * getName(value) gives the value's serialized name, such as "east" or "true", which is the
     * form ESTADOS uses.
     */
    private static <T extends Comparable<T>> String par(BlockState estado, Property<T> propriedade) {
        return propriedade.getName() + "=" + propriedade.getName(estado.getValue(propriedade));
    }
}
