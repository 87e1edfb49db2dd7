/*
 * Gives riding trains client-side atmosphere: every client tick scans rendered entities and starts
 * one looping wheel sound for each nearby carriage whose role is not 1, kept in a shared map keyed
 * by entity id. Each sound follows its carriage, scales with its speed and adds clacks based on
 * distance travelled. A HUD element shows the ridden carriage's journey text and an exit hint
 * below the guidance panel. initialize must run once to register the disconnect, tick and HUD
 * handlers.
 */
package ru.elrirel.client.railway;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import ru.elrirel.client.research.ClientGuidance;
import ru.elrirel.network.GuidancePayload;
import ru.elrirel.railway.CarriageEntity;

public final class TrainAmbience {

    /**
     * Live wheel sounds keyed by carriage entity id; at most one per id, which stops the tick scan
     * from starting duplicates.
     */
    private static final Map<Integer, Wheels> sounds = new HashMap<>();

    private TrainAmbience() {
    }

    public static void initialize() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Each sound is stopped before the map is emptied, so none keeps playing after its
            // entry is gone.
            sounds.values().forEach(Wheels::finish);
            sounds.clear();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level == null || client.player == null) {
                return;
            }
            // Dropping stopped sounds first frees their ids, so a carriage whose sound stopped
            // past 64 blocks can get a new one once it is back within 48.
            sounds.values().removeIf(AbstractTickableSoundInstance::isStopped);
            for (Entity entity : client.level.entitiesForRendering()) {
                // The start radius of 48 is smaller than the stop radius of 64 in Wheels.tick, a
                // gap that keeps a carriage near the edge from starting and stopping its sound
                // every tick.
                if (entity instanceof CarriageEntity car
                        && car.role() != 1
                        && !car.isRemoved()
                        && car.distanceToSqr(client.player) < 48 * 48
                        && !sounds.containsKey(car.getId())) {
                    Wheels sound = new Wheels(car);
                    sounds.put(car.getId(), sound);
                    client.getSoundManager().play(sound);
                }
            }
        });

        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("elrirel", "journey"), (graphics, delta) -> {
                    Minecraft client = Minecraft.getInstance();
                    if (client.player == null || client.gui.screen() != null || client.gui.hud.isHidden()) {
                        return;
                    }
                    Entity vehicle = client.player.getVehicle();
                    if (!(vehicle instanceof CarriageEntity car) || car.journey().isEmpty()) {
                        return;
                    }
                    if (client.options.keyPlayerList.isDown()) {
                        return; // the player list is open; stay out of its way
                    }
                    // Panel width is clamped to 80..230 pixels and to the screen minus a 16-pixel
                    // margin; a 200-wide GUI gives 184, and text wraps at 168 after 8 pixels of
                    // padding on each side.
                    int max = Math.max(80, Math.min(230, graphics.guiWidth() - 16));
                    List<FormattedCharSequence> lines = client.font.split(
                            Component.literal(car.journey()), max - 16);
                    String hint = car.atStation()
                            ? "Shift — выйти на платформу"
                            : "Shift — выход на следующей остановке";
                    List<FormattedCharSequence> hints = client.font.split(
                            Component.literal(hint), max - 16);
                    // Width is the widest wrapped line of either block plus 16 padding; an empty
                    // list falls back to 80.
                    int width = Math.max(lines.stream().mapToInt(client.font::width).max().orElse(80),
                            hints.stream().mapToInt(client.font::width).max().orElse(80)) + 16;
                    GuidancePayload guidance = ClientGuidance.current();
                    // Leave room for the guidance panel drawn above this one.
                    int above = guidance.stage() != GuidancePayload.Stage.NONE || guidance.researchSkill() >= 0
                            ? 26 + (client.font.split(ClientGuidance.message(), max - 16).size()
                            + (guidance.researchSkill() >= 0
                            ? client.font.split(ClientGuidance.researchMessage(), max - 16).size()
                            : 0)) * 10
                            : 0;
                    int x = 8;
                    // The offset mirrors the guidance panel: 26 pixels plus 10 per wrapped message
                    // line and, while a skill is researched, per research line; two message lines
                    // and one research line give 56, so this panel starts at y 64.
                    int y = 8 + above;
                    // Height is 16 padding plus 10 per line; hints are drawn 5 pixels lower than
                    // the journey rows to leave a gap between the two blocks.
                    graphics.fill(x, y, x + width, y + 16 + (lines.size() + hints.size()) * 10, 0xEA142027);
                    for (int i = 0; i < lines.size(); i++) {
                        graphics.text(client.font, lines.get(i), x + 8, y + 6 + i * 10, 0xFFF3E6C8, false);
                    }
                    for (int i = 0; i < hints.size(); i++) {
                        graphics.text(client.font, hints.get(i), x + 8, y + 11 + (lines.size() + i) * 10, 0xFF9AC7BF, false);
                    }
                });
    }

    /**
     * Rhythmic rolling whose beat stays regular at any speed: it accumulates
     * distance travelled and clacks once every four blocks, with a second,
     * higher clack two ticks later.
     */
    private static final class Wheels extends AbstractTickableSoundInstance {

        private final CarriageEntity car;
        private double distance;
        private int secondBeat;

        Wheels(CarriageEntity car) {
            // The riding loop starts at volume 0 and may start silent, so it is registered before
            // the carriage moves and tick raises its volume with speed.
            super(SoundEvents.MINECART_RIDING, SoundSource.NEUTRAL, RandomSource.create());
            this.car = car;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            this.x = car.getX();
            this.y = car.getY();
            this.z = car.getZ();
        }

        @Override
        public boolean canPlaySound() {
            return !this.car.isRemoved();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        void finish() {
            this.stop();
        }

        @Override
        public void tick() {
            Minecraft client = Minecraft.getInstance();
            // Also stops when the player changes level or moves beyond 64 blocks; the stopped
            // instance is removed from the map on the next client tick.
            if (this.car.isRemoved() || client.level != this.car.level() || client.player == null
                    || this.car.distanceToSqr(client.player) > 64 * 64) {
                this.stop();
                return;
            }
            this.x = this.car.getX();
            this.y = this.car.getY() + 1.0;
            this.z = this.car.getZ();
            float speed = (float) this.car.speed();
            // Volume grows with speed up to 0.35, reached near speed 0.58; pitch rises linearly,
            // so speed 0.5 gives volume 0.3 and pitch 1.0.
            this.volume = Math.min(0.35F, speed * 0.6F);
            this.pitch = 0.65F + speed * 0.7F;
            // Standing still resets the beat, so the next departure waits a full four blocks and a
            // pending second clack is dropped.
            if (speed < 0.001F) {
                this.secondBeat = 0;
                this.distance = 0;
                return;
            }
            this.distance += speed;
            // The countdown armed on a main clack fires the higher clack two ticks later; testing
            // it before the distance check means a countdown armed this tick is first decremented
            // on the next one.
            if (this.secondBeat > 0 && --this.secondBeat == 0) {
                this.clack(client, 0.85F);
            }
            if (this.distance >= 4.0) {
                // The modulo keeps the overshoot so spacing stays even: at speed 0.3 the distance
                // goes from 3.9 to 4.2, clacks, and keeps 0.2.
                this.distance %= 4.0;
                this.clack(client, 0.7F);
                this.secondBeat = 2;
            }
        }

        private void clack(Minecraft client, float pitch) {
            // Each clack is a separate one-shot sound at the wheel sound's current position, one
            // block above the carriage.
            client.getSoundManager().play(new SimpleSoundInstance(SoundEvents.POLISHED_DEEPSLATE_STEP,
                    SoundSource.NEUTRAL, 0.3F, pitch, this.random, this.x, this.y, this.z));
        }
    }
}
