// Stand-in for Minecraft's ItemEntity: an item stack lying in the world until picked up or gone.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        setPickUpDelay(10);
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    // An item on the ground is called by the item's name.
    @Override
    public Component getName() {
        return getItem().getHoverName();
    }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        // Nothing moves, falls or merges here; the tick only counts down the pickup delay and the
        // age.
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (++age >= LIFETIME) {
            discard();
        }
    }

    // A player touching the item takes what fits into the inventory.
    public void playerTouch(Player player) {
        if (level().isClientSide() || hasPickUpDelay() || item.isEmpty()) {
            return;
        }
        player.getInventory().add(item);
        if (item.isEmpty()) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableToBase(source)) {
            return false;
        }
        // Any hit that gets through discards the item at once, where Minecraft's item entity has 5
        // health that damage must use up first.
        discard();
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putShort("Age", (short) age);
        output.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) {
            output.store("Item", ItemStack.CODEC, item);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getShortOr("Age", (short) 0);
        pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        if (item.isEmpty()) {
            discard();
        }
    }
}
