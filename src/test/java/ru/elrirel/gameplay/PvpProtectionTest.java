/*
 * Checks PvP protection: a player cannot hurt another player in the overworld but can in the
 * Nether. This covers a direct hit, an attack by a mob the attacker owns and a projectile the
 * attacker shot. A second test calls PvpProtection.blocks directly. It checks that the owner chain
 * is followed through a projectile and a pet to the player behind them, and that damage with no
 * player at either end, or to oneself, is let through.
 */
package ru.elrirel.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;

class PvpProtectionTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    /** A tamed animal: something with an owner. */
    static final class Pet extends Villager implements OwnableEntity {
        /**
         * Returned by getOwner and may be null, which stands for an animal with no owner.
         */
        final LivingEntity owner;

        Pet(Level level, LivingEntity owner) {
            super(EntityType.VILLAGER, level);
            this.owner = owner;
        }

        @Override
        public LivingEntity getOwner() {
            return owner;
        }
    }

    /** A projectile: something that remembers who shot it. */
    static final class Shot extends Villager implements TraceableEntity {
        /**
         * May be null for a projectile with no known shooter.
         */
        final Entity owner;

        Shot(Level level, Entity owner) {
            super(EntityType.VILLAGER, level);
            this.owner = owner;
        }

        @Override
        public Entity getOwner() {
            return owner;
        }
    }

    @Test
    void playersCannotHurtEachOtherInTheOverworldButCanInTheNether() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer alice = host.join("Alice").player(), bob = host.join("Bob").player();
            host.tick(3);
            // Both dimensions run the same three checks, and each outcome is compared with nether:
            // refused in the overworld, applied in the Nether.
            for (ServerLevel level : new ServerLevel[] {host.server.overworld(), host.server.getLevel(Level.NETHER)}) {
                // The two players stand one block apart in the same level, within melee reach.
                alice.teleportTo(level, 0.5, 100.0, 0.5, Set.of(), 0.0F, 0.0F, true);
                bob.teleportTo(level, 1.5, 100.0, 0.5, Set.of(), 0.0F, 0.0F, true);
                boolean nether = level.dimension().equals(Level.NETHER);
                float health = bob.getHealth();
                // A melee hit; only a drop in Bob's health shows whether it landed.
                alice.attack(bob);
                assertEquals(nether, bob.getHealth() < health);
                Pet pet = new Pet(level, alice);
                // hurtServer reports whether the damage was applied; here the attacker is a pet
                // whose owner is Alice.
                assertEquals(nether, bob.hurtServer(level, DamageSource.mobAttack(pet), 2.0F));
                // The projectile is the direct source and Alice is the cause, so both ways of
                // tracing her are exercised.
                assertEquals(nether, bob.hurtServer(level, DamageSource.indirect("arrow", new Shot(level, alice), alice), 3.0F));
            }
        }
    }

    @Test
    void ownerChainLeadsToThePlayerAndSelfDamageIsAllowed() {
        try (TestServer host = new TestServer(folder)) {
            ServerPlayer alice = host.join("Alice").player(), bob = host.join("Bob").player();
            ServerLevel overworld = host.server.overworld();
            alice.teleportTo(overworld, 0.5, 100.0, 0.5, Set.of(), 0.0F, 0.0F, true);
            bob.teleportTo(overworld, 1.5, 100.0, 0.5, Set.of(), 0.0F, 0.0F, true);
            // A two-link chain, shot then pet then Alice, so blocks must climb past the pet to
            // reach a player.
            Shot shotByAlicesPet = new Shot(overworld, new Pet(overworld, alice));
            assertTrue(PvpProtection.blocks(bob, shotByAlicesPet));
            // Alice hurt by her own pet's shot counts as self-damage and is allowed.
            assertFalse(PvpProtection.blocks(alice, shotByAlicesPet));
            // With no owner the chain never reaches a player, so the hit is allowed.
            assertFalse(PvpProtection.blocks(bob, new Shot(overworld, null)));
            // The victim is a mob and not a player, so nothing is blocked.
            assertFalse(PvpProtection.blocks(new Pet(overworld, null), shotByAlicesPet));
        }
    }
}
