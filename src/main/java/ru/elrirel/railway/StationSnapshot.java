/*
 * Carries one page of the railway map and the open station's ledger from server to client. The
 * compact constructor checks the header fields and list sizes and copies every list, so snapshots
 * built by the server and those decoded by read obey the same limits. write and read are joined in
 * CODEC and walk the fields in one fixed order, ending with the four ledger totals. A change to
 * either side must be mirrored in the other.
 */
package ru.elrirel.railway;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One page of the railway network and the open station's ledger, sent to the station window. */
public record StationSnapshot(int menu, String station, String selected, String message, int page, int pages,
                              List<Node> nodes, List<Edge> edges, List<String> route, List<Material> materials,
                              List<Founder> founders, long total, long received, long personal, long treasury)
		implements CustomPacketPayload {
	public static final Type<StationSnapshot> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("elrirel", "railway_snapshot_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, StationSnapshot> CODEC =
			StreamCodec.of(StationSnapshot::write, StationSnapshot::read);

	// Limits as RailwayService builds a snapshot: 128 stations a page, each with at most
	// 6 neighbours, a recipe of at most 32 materials, founders above 20% of the total.
	private static final int ID = 32;
	/**
	 * These string caps are passed to writeUtf and readUtf, so a longer string fails when it is
	 * written or read.
	 */
	private static final int NAME = 64;
	private static final int MESSAGE = 1024;
	private static final int ITEM = 128;
	private static final int NODES = 128;
	private static final int EDGES = 384;
	private static final int ROUTE = 4096;
	private static final int MATERIALS = 32;
	/**
	 * At most four founders can each exceed 20% of a total, because five would add up to more than
	 * 100%.
	 */
	private static final int FOUNDERS = 4;

	/**
	 * Stage travels as its ordinal through writeEnum, so reordering RailwayState.Stage changes
	 * what clients decode.
	 */
	public record Node(String id, String name, int x, int z, RailwayState.Stage stage) {}
	public record Edge(String from, String to, boolean built) {}
	public record Material(String id, int required, int delivered, int value) {}
	public record Founder(String name, long value) {}

	/**
	 * page must lie in 0..pages-1, so pages 3 allows pages 0, 1 and 2. A null list fails on size()
	 * with a NullPointerException.
	 */
	public StationSnapshot {
		if (menu < 0 || station == null || station.length() > ID || selected == null || selected.length() > ID
				|| message == null || message.length() > MESSAGE || page < 0 || pages < 1 || page >= pages
				|| nodes.size() > NODES || edges.size() > EDGES || route.size() > ROUTE
				|| materials.size() > MATERIALS || founders.size() > FOUNDERS)
			throw new IllegalArgumentException("Invalid station snapshot");
		// List.copyOf makes the lists unmodifiable and rejects null elements.
		nodes = List.copyOf(nodes);
		edges = List.copyOf(edges);
		route = List.copyOf(route);
		materials = List.copyOf(materials);
		founders = List.copyOf(founders);
	}

	private static void write(RegistryFriendlyByteBuf b, StationSnapshot p) {
		b.writeVarInt(p.menu);
		b.writeUtf(p.station, ID);
		b.writeUtf(p.selected, ID);
		b.writeUtf(p.message, MESSAGE);
		b.writeVarInt(p.page);
		b.writeVarInt(p.pages);
		// Each list is prefixed with its size as a VarInt, and read checks that size against the
		// same cap.
		b.writeVarInt(p.nodes.size());
		for (Node n : p.nodes) {
			b.writeUtf(n.id, ID);
			b.writeUtf(n.name, NAME);
			b.writeInt(n.x);
			b.writeInt(n.z);
			b.writeEnum(n.stage);
		}
		b.writeVarInt(p.edges.size());
		for (Edge e : p.edges) {
			b.writeUtf(e.from, ID);
			b.writeUtf(e.to, ID);
			b.writeBoolean(e.built);
		}
		b.writeVarInt(p.route.size());
		for (String id : p.route) b.writeUtf(id, ID);
		b.writeVarInt(p.materials.size());
		for (Material m : p.materials) {
			b.writeUtf(m.id, ITEM);
			b.writeVarInt(m.required);
			b.writeVarInt(m.delivered);
			b.writeVarInt(m.value);
		}
		b.writeVarInt(p.founders.size());
		for (Founder f : p.founders) {
			b.writeUtf(f.name, NAME);
			b.writeVarLong(f.value);
		}
		b.writeVarLong(p.total);
		b.writeVarLong(p.received);
		b.writeVarLong(p.personal);
		b.writeVarLong(p.treasury);
	}

	/**
	 * Java evaluates arguments left to right, so the nested reads in each constructor call consume
	 * fields in the order write put them.
	 */
	private static StationSnapshot read(RegistryFriendlyByteBuf b) {
		int menu = b.readVarInt();
		String station = b.readUtf(ID), selected = b.readUtf(ID), message = b.readUtf(MESSAGE);
		int page = b.readVarInt(), pages = b.readVarInt();
		// A negative or oversized count, such as 1000000 nodes, throws here before new
		// ArrayList(n) reserves space.
		int n = bounded(b.readVarInt(), NODES);
		List<Node> nodes = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			nodes.add(new Node(b.readUtf(ID), b.readUtf(NAME), b.readInt(), b.readInt(),
					b.readEnum(RailwayState.Stage.class)));
		n = bounded(b.readVarInt(), EDGES);
		List<Edge> edges = new ArrayList<>(n);
		for (int i = 0; i < n; i++) edges.add(new Edge(b.readUtf(ID), b.readUtf(ID), b.readBoolean()));
		n = bounded(b.readVarInt(), ROUTE);
		List<String> route = new ArrayList<>(n);
		for (int i = 0; i < n; i++) route.add(b.readUtf(ID));
		n = bounded(b.readVarInt(), MATERIALS);
		List<Material> materials = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			materials.add(new Material(b.readUtf(ITEM), b.readVarInt(), b.readVarInt(), b.readVarInt()));
		n = bounded(b.readVarInt(), FOUNDERS);
		List<Founder> founders = new ArrayList<>(n);
		for (int i = 0; i < n; i++) founders.add(new Founder(b.readUtf(NAME), b.readVarLong()));
		// The four trailing reads fill total, received, personal and treasury in that order, and
		// the constructor then rechecks page against pages.
		return new StationSnapshot(menu, station, selected, message, page, pages, nodes, edges, route,
				materials, founders, b.readVarLong(), b.readVarLong(), b.readVarLong(), b.readVarLong());
	}

	/**
	 * Accepts only 0..maximum: for EDGES, 384 passes and 385 throws.
	 */
	private static int bounded(int value, int maximum) {
		if (value < 0 || value > maximum) throw new IllegalArgumentException("Invalid list size");
		return value;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
