// Stand-in for Minecraft's DataSlot: an int synced from server menu to client menu.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public abstract int get();
    public abstract void set(int value);
    public boolean checkAndClearUpdateFlag() { int v = get(); boolean changed = v != prevValue; prevValue = v; return changed; }

    public static DataSlot standalone() {
        return new DataSlot() { private int v; @Override public int get() { return v; } @Override public void set(int value) { v = value; } };
    }
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() { @Override public int get() { return data.get(index); } @Override public void set(int value) { data.set(index, value); } };
    }
    public static DataSlot shared(int[] array, int index) {
        return new DataSlot() { @Override public int get() { return array[index]; } @Override public void set(int value) { array[index] = value; } };
    }
}
