/*
 * Holds a material-delivery goal as an immutable value: a recipe of at most 32 material ids, each
 * with a required count and a per-unit value, plus the counts delivered so far and the value
 * credited to each player. The compact constructor copies the three maps. It rejects any state
 * where deliveries exceed the recipe or where credits differ from the value delivered, so every
 * instance balances. donate builds the next state by capping each offer at what remains and
 * crediting the donor. founders ranks donors whose credit exceeds a fifth of totalValue.
 */
package ru.elrirel.railway;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Immutable restoration state, recipe and contribution ledger. */
public record Restoration(Map<String, Material> recipe, Map<String, Integer> delivered,
                          Map<UUID, Contribution> contributors) {
	/**
	 * The caps keep count times value at most 10^13, well inside a long.
	 */
	public record Material(int count, int value) {
		public Material {
			if (count <= 0 || count > 10_000_000 || value <= 0 || value > 1_000_000)
				throw new IllegalArgumentException("Invalid restoration material");
		}
	}
	public record Contribution(String name, long value) {
		public Contribution {
			if (name == null || name.isBlank() || name.length() > 64 || value <= 0)
				throw new IllegalArgumentException("Invalid contribution");
		}
	}
	public record Donation(Restoration next, Map<String, Integer> accepted) {}

	public Restoration {
		recipe = Map.copyOf(recipe);
		delivered = Map.copyOf(delivered);
		contributors = Map.copyOf(contributors);
		// Ids must be non-empty strings of lowercase letters, digits or underscores.
		if (recipe.size() > 32 || recipe.keySet().stream().anyMatch(id -> !id.matches("[a-z0-9_]+")))
			throw new IllegalArgumentException("Invalid recipe");
		long received = 0;
		for (var entry : delivered.entrySet()) {
			var material = recipe.get(entry.getKey());
			// A delivered id must be in the recipe with a count from 1 up to its required count,
			// so zero entries never appear.
			if (material == null || entry.getValue() <= 0 || entry.getValue() > material.count)
				throw new IllegalArgumentException("Excess restoration materials");
			received = Math.addExact(received, Math.multiplyExact((long) entry.getValue(), material.value));
		}
		long credited = 0;
		for (var entry : contributors.entrySet()) credited = Math.addExact(credited, entry.getValue().value);
		// Example: 3 units at value 5 need exactly 15 credited across all contributors.
		if (credited != received) throw new IllegalArgumentException("Restoration contributions do not balance");
	}

	public static Restoration empty(Map<String, Material> recipe) {
		return new Restoration(recipe, Map.of(), Map.of());
	}
	public long totalValue() {
		return recipe.values().stream().mapToLong(m -> (long) m.count * m.value).sum();
	}
	public long receivedValue() {
		return contributors.values().stream().mapToLong(Contribution::value).sum();
	}
	public boolean complete() {
		return recipe.entrySet().stream()
				.allMatch(entry -> delivered.getOrDefault(entry.getKey(), 0) == entry.getValue().count);
	}
	public int remaining(String material) {
		var value = recipe.get(material);
		return value == null ? 0 : value.count - delivered.getOrDefault(material, 0);
	}
	public Map<UUID, Contribution> founders() {
		LinkedHashMap<UUID, Contribution> result = new LinkedHashMap<>();
		// Keeps donors strictly above totalValue/5 using integer division, so a total of 700 needs
		// more than 140. They are ordered highest first, with ties broken by UUID string.
		contributors.entrySet().stream()
				.filter(entry -> entry.getValue().value > totalValue() / 5)
				.sorted(Map.Entry.<UUID, Contribution>comparingByValue(
						Comparator.comparingLong(Contribution::value)
				).reversed().thenComparing(entry -> entry.getKey().toString()))
				.forEach(entry -> result.put(entry.getKey(), entry.getValue()));
		return Collections.unmodifiableMap(result);
	}
	public Donation donate(UUID player, String name, Map<String, Integer> offered) {
		if (player == null || name == null || name.isBlank()) throw new IllegalArgumentException("Missing donor");
		var accepted = new LinkedHashMap<String, Integer>();
		var nextDelivered = new LinkedHashMap<>(delivered);
		long value = 0;
		for (var entry : offered.entrySet()) {
			if (entry.getValue() == null || entry.getValue() < 0) throw new IllegalArgumentException("Invalid offered count");
			// Unknown or fully delivered materials give 0 and are skipped; a null or negative
			// offer throws.
			int count = Math.min(remaining(entry.getKey()), entry.getValue());
			if (count <= 0) continue;
			accepted.put(entry.getKey(), count);
			nextDelivered.merge(entry.getKey(), count, Math::addExact);
			value = Math.addExact(value, (long) count * recipe.get(entry.getKey()).value);
		}
		// If nothing is accepted, this state is returned unchanged, since a zero Contribution
		// would be rejected.
		if (value == 0) return new Donation(this, Map.of());
		var nextContributors = new LinkedHashMap<>(contributors);
		var previous = contributors.get(player);
		// Credit accumulates across donations while the name takes the latest value; the new
		// Restoration re-checks the balance.
		nextContributors.put(player, new Contribution(name, Math.addExact(value, previous == null ? 0 : previous.value)));
		return new Donation(new Restoration(recipe, nextDelivered, nextContributors), Map.copyOf(accepted));
	}
}
