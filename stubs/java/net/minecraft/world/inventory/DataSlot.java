// Stand-in for Minecraft's DataSlot: one synced int of a menu; remembers the last value it reported.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public abstract int get();

    public abstract void set(int value);

    // True when the value changed since the last check.
    public boolean checkAndClearUpdateFlag() {
        int value = get();
        boolean changed = value != prevValue;
        prevValue = value;
        return changed;
    }

    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int get() {
                return data.get(index);
            }

            @Override
            public void set(int value) {
                data.set(index, value);
            }
        };
    }

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }
}
