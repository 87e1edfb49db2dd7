// Stand-in for Minecraft's Scoreboard: objectives, the slot each is shown in, and the scores of holders by name.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, Integer>> scores = new HashMap<>();

    /**
     * Takes only a name and display name, whereas Minecraft's addObjective also takes criteria,
     * render type, auto-update flag and number format.
     */
    public Objective addObjective(String name, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective named " + name + " already exists");
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayed.remove(slot);
        else displayed.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    public void setScore(String holder, Objective objective, int value) {
        scores.computeIfAbsent(holder, h -> new HashMap<>()).put(objective, value);
    }

    // The holder's score, or null when it has none.
    public Integer getScore(String holder, Objective objective) {
        Map<Objective, Integer> held = scores.get(holder);
        return held == null ? null : held.get(objective);
    }
}
