// Stand-in for Minecraft's DataFixTypes: kinds of data that data fixers upgrade (named only).
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, PLAYER, CHUNK, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_MAP_DATA, SAVED_DATA_RAIDS, SAVED_DATA_SCOREBOARD, SAVED_DATA_STRUCTURE_FEATURE_INDICES }
