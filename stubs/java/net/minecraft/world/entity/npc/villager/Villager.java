// Stand-in for Minecraft's Villager: an ageable mob without trading or AI.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Villager extends Mob {
    private int age;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Only movement speed is added; Minecraft's villager also sets follow range to 48.
        return Mob.createMobAttributes().add(MOVEMENT_SPEED, 0.5);
    }

    public int getAge() {
        return age;
    }

    // Negative ages are babies growing up, positive ones wait to breed.
    public void setAge(int age) {
        this.age = age;
    }

    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (isAlive()) {
            if (age < 0) {
                age++;
            } else if (age > 0) {
                age--;
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        age = input.getIntOr("Age", 0);
    }
}
