/*
 * Immutable research state for one player: the set of learned skill ids plus at most one active
 * research with a wall-clock deadline in milliseconds. The constructors enforce that each learned
 * skill has its catalog prerequisites learned, and that an active skill is not already learned and
 * has its prerequisites. start calls finish first, so a research that has just run out stops
 * blocking a new one.
 */
package ru.elrirel.research;

import java.util.HashSet;
import java.util.Set;

public record ResearchProfile(Set<String> learned, Active active) {
    public record Active(String skill, long endsAt) {
        public Active {
            ResearchCatalog.skill(skill);
            if (endsAt <= 0) throw new IllegalArgumentException("Invalid research deadline");
        }
    }

    public ResearchProfile {
        // Copying makes the stored set immutable, so later changes to the caller's set cannot get
        // past the prerequisite check below.
        learned = Set.copyOf(learned);
        for (String id : learned)
            if (!learned.containsAll(ResearchCatalog.skill(id).requires()))
                throw new IllegalArgumentException("Missing learned prerequisites");
        if (active != null && (learned.contains(active.skill()) || !learned.containsAll(ResearchCatalog.skill(active.skill()).requires())))
            throw new IllegalArgumentException("Invalid active research");
    }

    public static ResearchProfile empty() {
        return new ResearchProfile(Set.of(), null);
    }

    public ResearchProfile finish(long now) {
        // Returns the same instance when nothing ended, which callers rely on when they compare
        // results with equals.
        if (active == null || active.endsAt() > now) return this;

        HashSet<String> next = new HashSet<>(learned);
        next.add(active.skill());
        return new ResearchProfile(next, null);
    }

    public ResearchProfile start(String id, long now) {
        ResearchProfile current = finish(now);
        ResearchCatalog.Skill skill = ResearchCatalog.skill(id);
        if (current.active != null) throw new IllegalArgumentException("Уже идёт исследование.");
        if (current.learned.contains(id)) throw new IllegalArgumentException("Это умение уже изучено.");
        if (!current.learned.containsAll(skill.requires())) throw new IllegalArgumentException("Сначала изучите предыдущие умения.");
        // Example: a 30-minute skill started at now gets endsAt = now + 1,800,000. addExact throws
        // instead of wrapping to a negative deadline.
        return new ResearchProfile(current.learned, new Active(id, Math.addExact(now, skill.minutes() * 60_000L)));
    }
}
