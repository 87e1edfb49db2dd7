// Stand-in for Minecraft's Player: a living entity with a profile, an inventory, menus and riding by sneaking out.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    public static final double DEFAULT_BLOCK_INTERACTION_RANGE = 4.5;
    public static final double DEFAULT_ENTITY_INTERACTION_RANGE = 3.0;

    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            inventory.setItem(Inventory.SLOT_OFFHAND, stack);
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public abstract boolean isCreative();

    // Messages: the server player records them, other players ignore them.
    public void sendSystemMessage(Component message) {
    }

    public void sendOverlayMessage(Component message) {
    }

    // Closes whatever menu is open and goes back to the inventory.
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public boolean hasContainerOpen() {
        return containerMenu != inventoryMenu;
    }

    public double blockInteractionRange() {
        // Fixed at 4.5 here, where Minecraft reads the player's block interaction range attribute.
        return DEFAULT_BLOCK_INTERACTION_RANGE;
    }

    public double entityInteractionRange() {
        // Fixed at 3.0 here, where Minecraft reads the player's entity interaction range
        // attribute.
        return DEFAULT_ENTITY_INTERACTION_RANGE;
    }

    // Whether the eyes are within reach (plus extra) of the nearest point of the block.
    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double reach = blockInteractionRange() + extra;
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, 0.0), eye.x - (pos.getX() + 1.0));
        double dy = Math.max(Math.max(pos.getY() - eye.y, 0.0), eye.y - (pos.getY() + 1.0));
        double dz = Math.max(Math.max(pos.getZ() - eye.z, 0.0), eye.z - (pos.getZ() + 1.0));
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    public boolean isWithinEntityInteractionRange(Entity entity, double extra) {
        double reach = entityInteractionRange() + extra;
        // Measures between the two entity positions with one block added to the reach, where
        // Minecraft measures from the eyes to the nearest point of the other entity's box.
        return distanceToSqr(entity) < (reach + 1.0) * (reach + 1.0);
    }

    // Using an entity: it answers first, then the held item is not used on it (no item use in the stand-in).
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        if (isSpectator()) {
            return InteractionResult.PASS;
        }
        return entity.interact(this, hand, location);
    }

    // A plain hit with the hand; what it does is up to the target.
    public void attack(Entity target) {
        if (!level().isClientSide() && level() instanceof net.minecraft.server.level.ServerLevel server) {
            // Always deals 1 damage with no crit, sweep, knockback or weapon bonus, where
            // Minecraft works the damage out from attack attributes and the held item.
            target.hurtServer(server, net.minecraft.world.damagesource.DamageSource.playerAttack(this), 1.0F);
        }
    }

    // A sneaking passenger wants to get off.
    public boolean wantsToStopRiding() {
        return isShiftKeyDown();
    }

    @Override
    public void rideTick() {
        if (!level().isClientSide() && wantsToStopRiding() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    // The 36 main slots go to "Inventory", armor and off hand to "equipment".
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        inventory.save(output.list("Inventory", ItemStackWithSlot.CODEC));
        inventory.saveEquipment(output.list("equipment", ItemStackWithSlot.CODEC));
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setUUID(gameProfile.id());
        inventory.load(input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC));
        inventory.loadEquipment(input.listOrEmpty("equipment", ItemStackWithSlot.CODEC));
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }
}
