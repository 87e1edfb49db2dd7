// Stand-in for Minecraft's SyncedDataHolder: what owns synced values (an entity) and hears when one changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
