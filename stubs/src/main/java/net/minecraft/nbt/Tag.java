// Stand-in for Minecraft's NBT Tag: the common interface of the binary tag types (ids match vanilla).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int OBJECT_HEADER = 8;
    int ARRAY_HEADER = 12;
    int OBJECT_REFERENCE = 4;
    int STRING_SIZE = 28;
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    byte TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    void write(DataOutput output) throws IOException;
    byte getId();
    Tag copy();
    int sizeInBytes();
    default String getAsString() { return toString(); }

    static String typeName(int id) {
        return switch (id) {
            case 0 -> "TAG_End"; case 1 -> "TAG_Byte"; case 2 -> "TAG_Short"; case 3 -> "TAG_Int"; case 4 -> "TAG_Long";
            case 5 -> "TAG_Float"; case 6 -> "TAG_Double"; case 7 -> "TAG_Byte_Array"; case 8 -> "TAG_String"; case 9 -> "TAG_List";
            case 10 -> "TAG_Compound"; case 11 -> "TAG_Int_Array"; case 12 -> "TAG_Long_Array"; case 99 -> "Any Numeric Tag";
            default -> "UNKNOWN";
        };
    }
}
