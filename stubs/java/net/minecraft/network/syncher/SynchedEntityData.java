// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by id. set() marks a value dirty and
// tells the holder; packDirty() gives the changed values to send, assignValues() applies received ones.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class SynchedEntityData {
    private static final int MAX_ID = 254;
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /** A new id for a value of the class; ids continue after the superclasses' ones. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        if (LAST_IDS.containsKey(owner)) {
            id = LAST_IDS.get(owner) + 1;
        } else {
            for (Class<?> parent = owner.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
                if (LAST_IDS.containsKey(parent)) {
                    id = LAST_IDS.get(parent) + 1;
                    break;
                }
            }
        }
        if (id > MAX_ID) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
        LAST_IDS.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value " + accessor.id() + " is not defined for " + holder);
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return accessor.id() < items.length && items[accessor.id()] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The values changed since the last call, clearing their dirty marks; null if none. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        dirty = false;
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                values.add(item.value());
            }
        }
        return values;
    }

    /** The values that differ from their initial ones (sent when a client starts tracking the entity); null if none. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null && !Objects.equals(item.value, item.initial)) values.add(item.value());
        return values.isEmpty() ? null : values;
    }

    /** The values that differ from those of another copy of the same entity (what a client's copy has yet to take). */
    public List<DataValue<?>> changesFor(SynchedEntityData copy) {
        List<DataValue<?>> values = new ArrayList<>();
        for (int id = 0; id < items.length; id++)
            if (items[id] != null && !Objects.equals(items[id].value, copy.items[id].value)) values.add(items[id].value());
        return values;
    }

    /** Applies values received from the server and tells the holder of each. */
    public void assignValues(List<DataValue<?>> values) {
        // Only each value's update reaches the holder here; Minecraft's also hands the holder the
        // whole list afterwards.
        for (DataValue<?> value : values) assign(value);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> value) {
        DataItem<?> item = value.id() < items.length ? items[value.id()] : null;
        if (item == null || item.accessor.serializer() != value.serializer())
            throw new IllegalStateException("Invalid entity data item type for field " + value.id() + " on entity " + holder);
        DataItem<T> typed = (DataItem<T>) item;
        typed.value = value.value();
        holder.onSyncedDataUpdated(typed.accessor);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    /** One value as sent over the wire. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        /**
         * No serializer id follows the value id here; Minecraft writes one, and its reader finds
         * the serializer by it rather than by an accessor.
         */
        @SuppressWarnings("unchecked")
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeByte(id);
            ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) serializer.codec()).encode(buffer, value);
        }

        /** Reads a value of the given accessor (the receiver knows the serializer of each id from its entity). */
        @SuppressWarnings("unchecked")
        public static <T> DataValue<T> read(RegistryFriendlyByteBuf buffer, EntityDataAccessor<T> accessor) {
            int id = buffer.readUnsignedByte();
            if (id != accessor.id()) throw new IllegalStateException("Expected data value " + accessor.id() + ", got " + id);
            T value = ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) accessor.serializer().codec()).decode(buffer);
            return new DataValue<>(id, accessor.serializer(), value);
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final DataItem<?>[] items = new DataItem<?>[MAX_ID + 1];

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items[accessor.id()] != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items[accessor.id()] = new DataItem<>(accessor, value);
            return this;
        }

        /**
         * Undefined ids stay null here; Minecraft's build throws when any id of the class is left
         * undefined.
         */
        public SynchedEntityData build() {
            int size = items.length;
            while (size > 0 && items[size - 1] == null) size--;
            DataItem<?>[] defined = new DataItem<?>[size];
            System.arraycopy(items, 0, defined, 0, size);
            return new SynchedEntityData(holder, defined);
        }
    }
}
