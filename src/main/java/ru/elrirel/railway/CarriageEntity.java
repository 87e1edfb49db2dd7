/*
 * Runs a twelve-seat passenger carriage in one of two modes. A standalone shuttle is set up by
 * configure on a straight track and steps its ShuttleMotion each server tick, but only after
 * checking that the track is clear and that no other carriage is in the way. A train member is set
 * up by configureTrain and then placed from outside each tick through trainPose. The server tracks
 * seats by player UUID and copies the riders' entity ids into synced slots so clients can place
 * them. Exits asked for while moving are queued and carried out at a stop once a safe platform
 * spot exists.
 */
package ru.elrirel.railway;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ru.elrirel.land.LandService;

/** Passenger carriage: either shuttles along a straight track on its own or is posed by a train; riders never steer it. */
public final class CarriageEntity extends Entity {
	/**
	 * Sets the size of the seats array, the number of SEAT_IDS slots and the rider limit in
	 * canAddPassenger.
	 */
	public static final int SEATS = 12;
	private static final EntityDataAccessor<Boolean> ALONG_Z = SynchedEntityData.defineId(CarriageEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> AT_STATION = SynchedEntityData.defineId(CarriageEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds 0 for a standalone shuttle and coach + 1 for a train member, so coach 0 has role 1,
	 * which refuses all boarding.
	 */
	private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.defineId(CarriageEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> REVERSE = SynchedEntityData.defineId(CarriageEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds speed times 1000, rounded: a speed of 0.25 syncs as 250 and speed() divides it back on
	 * the client.
	 */
	private static final EntityDataAccessor<Integer> SPEED = SynchedEntityData.defineId(CarriageEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<String> JOURNEY = SynchedEntityData.defineId(CarriageEntity.class, EntityDataSerializers.STRING);
	/**
	 * Holds one synced slot per seat with the seated passenger's entity id, or -1 when empty, so
	 * clients can work out seat positions.
	 */
	private static final List<EntityDataAccessor<Integer>> SEAT_IDS = IntStream.range(0, SEATS).mapToObj(seat -> SynchedEntityData.defineId(CarriageEntity.class, EntityDataSerializers.INT)).toList();
	/**
	 * Reserves seats by player UUID on the server; for standalone shuttles these are written to
	 * save data.
	 */
	private final UUID[] seats = new UUID[SEATS];
	private final Set<UUID> exitRequests = new HashSet<>();
	private final InterpolationHandler interpolation = new InterpolationHandler(this, 3);
	/**
	 * Stays null until configure succeeds; while it is null a standalone carriage does not tick
	 * and saves nothing.
	 */
	private BlockPos start;
	private double length;
	private boolean obstructed;
	private ShuttleMotion motion = ShuttleMotion.initial();
	/**
	 * A non-null value puts the carriage in train mode; such carriages are not saved and never
	 * move themselves.
	 */
	private UUID train;
	private int coach;

	public void configureTrain(final UUID train, final int coach) {
		// Accepts only coaches 0 to 2, so ROLE can only become 1, 2 or 3.
		if (train == null || coach < 0 || coach > 2) throw new IllegalArgumentException("Invalid consist member");
		this.train = train;
		this.coach = coach;
		entityData.set(ROLE, coach + 1);
	}

	public UUID trainId() {
		return train;
	}

	public int coachIndex() {
		return coach;
	}

	public int role() {
		return entityData.get(ROLE);
	}

	public boolean reverseCab() {
		return entityData.get(REVERSE);
	}

	public void trainPose(final RailPath.Pose pose, final ShuttleMotion motion, boolean station) {
		this.motion = motion;
		entityData.set(AT_STATION, station);
		// Marks the cab as reversed when the train runs in the negative direction.
		entityData.set(REVERSE, motion.direction() < 0);
		entityData.set(SPEED, (int) Math.round(motion.speed() * 1000));
		setYRot((float) Math.toDegrees(pose.yaw()));
		setXRot((float) Math.toDegrees(pose.pitch()));
		final RailwayState.Point point = pose.position();
		setPos(point.x(), point.y(), point.z());
		// Rebuilds the bounding box because a train member's box depends on the yaw and pitch just
		// set.
		setBoundingBox(makeBoundingBox(position()));
		setDeltaMovement(Vec3.ZERO);
		// Moves riders along with the new pose straight away instead of waiting for the usual
		// passenger update.
		for (Entity passenger : getPassengers()) positionRider(passenger);
	}

	public void reserveSeat(final UUID player, final int seat) {
		// The seat must be 0 to 11, or the array access throws.
		seats[seat] = player;
	}

	public int freeSeat() {
		// Returns the lowest seat with no reservation, or -1 when all twelve are reserved.
		for (int seat = 0; seat < SEATS; seat++) if (seats[seat] == null) return seat;
		return -1;
	}

	@Override
	public boolean shouldBeSaved() {
		// Keeps train members out of save data entirely.
		return train == null && super.shouldBeSaved();
	}

	public CarriageEntity(final EntityType<? extends CarriageEntity> type, final Level level) {
		super(type, level);
	}

	public void configure(final BlockPos first, final BlockPos last) {
		// Works in long so that subtracting far-apart coordinates cannot overflow.
		final long dx = (long) last.getX() - first.getX();
		final long dz = (long) last.getZ() - first.getZ();
		// Accepts only a flat run where one axis is unchanged and the other grows by 16 to 6000.
		// For example, first (0,64,0) and last (100,64,0) give length 100 along X. A negative step
		// always fails, either because the sum drops below 16 or because the other axis is
		// positive.
		if (first.getY() != last.getY() || dx > 0 && dz != 0 || dz > 0 && dx != 0
				|| dx + dz < 16 || dx + dz > 6000 || !level().isInWorldBounds(first) || !level().isInWorldBounds(last)) {
			throw new IllegalArgumentException("Нужен прямой горизонтальный участок 16–6000 блоков в сторону +X или +Z.");
		}
		start = first.immutable();
		length = dx + dz;
		entityData.set(ALONG_Z, dz != 0);
		motion = ShuttleMotion.initial();
		obstructed = false;
		// Places the shuttle at distance 0, the first end, marked as stopped at a station.
		setPos(routePosition(0));
		entityData.set(AT_STATION, true);
	}

	@Override
	protected void defineSynchedData(final SynchedEntityData.Builder builder) {
		builder.define(ALONG_Z, false);
		builder.define(AT_STATION, false);
		builder.define(ROLE, 0);
		builder.define(REVERSE, false);
		builder.define(SPEED, 0);
		builder.define(JOURNEY, "");
		for (EntityDataAccessor<Integer> slot : SEAT_IDS) builder.define(slot, -1);
	}

	public boolean alongZ() {
		return entityData.get(ALONG_Z);
	}

	public boolean atStation() {
		return entityData.get(AT_STATION);
	}

	public double routeDistance() {
		return motion.distance();
	}

	public double speed() {
		// The client has only the scaled synced integer, while the server reads the live motion.
		return level().isClientSide() ? entityData.get(SPEED) / 1000.0 : motion.speed();
	}

	public String journey() {
		return entityData.get(JOURNEY);
	}

	public void journey(final String label) {
		entityData.set(JOURNEY, label);
	}

	public int dwellTicks() {
		return motion.dwell();
	}

	public InterpolationHandler getInterpolation() {
		return interpolation;
	}

	@Override
	public boolean isPickable() {
		return true;
	}

	@Override
	public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
		return false;
	}

	@Override
	protected boolean canAddPassenger(final Entity passenger) {
		// Refuses role 1 and non-players, and caps riders at twelve. A train carriage also needs
		// either a free reservation or one already held by this player.
		return role() != 1 && passenger instanceof Player && getPassengers().size() < SEATS
				&& (train == null || freeSeat() >= 0 || Arrays.asList(seats).contains(passenger.getUUID()));
	}

	@Override
	protected AABB makeBoundingBox(final Vec3 position) {
		// Checks that entityData has been assigned before reading from it, and falls back to the
		// X-axis box if not.
		final boolean alongZ = entityData != null && alongZ();
		if (entityData != null && role() > 0) {
			double yaw = Math.toRadians(getYRot());
			double pitch = Math.toRadians(getXRot());
			// Projects the 5.5 half-length and 4-block height through the pitch, then spreads that
			// and the 1.5 half-width over X and Z by yaw. At yaw 0 and pitch 0 this gives
			// half-extents of 5.5 in X and 1.5 in Z with a height of 4, matching the unrotated
			// box.
			double forward = 5.5 * Math.cos(pitch) + 4.0 * Math.abs(Math.sin(pitch));
			double x = Math.abs(Math.cos(yaw)) * forward + Math.abs(Math.sin(yaw)) * 1.5;
			double y = 4.0 + 5.5 * Math.abs(Math.sin(pitch));
			double zSpan = Math.abs(Math.sin(yaw)) * forward + Math.abs(Math.cos(yaw)) * 1.5;
			return new AABB(position.x - x, position.y - 5.5 * Math.abs(Math.sin(pitch)), position.z - zSpan, position.x + x, position.y + y, position.z + zSpan);
		}
		// Builds a box 11 long, 3 wide and 4 tall whose long side follows the travel axis.
		return new AABB(position.x - (alongZ ? 1.5 : 5.5), position.y, position.z - (alongZ ? 5.5 : 1.5),
				position.x + (alongZ ? 1.5 : 5.5), position.y + 4.0, position.z + (alongZ ? 5.5 : 1.5));
	}

	@Override
	public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {
		super.onSyncedDataUpdated(accessor);
		// The box shape depends on ALONG_Z, so the client rebuilds it once that value arrives.
		if (ALONG_Z.equals(accessor)) setBoundingBox(makeBoundingBox(position()));
	}

	private Vec3 routePosition(final double distance) {
		// Measures distance from the centre of the start block along +X or +Z, at half a block
		// above it.
		return new Vec3(start.getX() + 0.5 + (alongZ() ? 0 : distance), start.getY() + 0.5,
				start.getZ() + 0.5 + (alongZ() ? distance : 0));
	}

	/**
	 * Maps local x (forward), y (up) and z (sideways) to world space. Train members rotate by
	 * pitch and then by yaw. A shuttle on Z only swaps axes, so local x becomes world z and local
	 * z becomes -x.
	 */
	private Vec3 localPosition(double x, double y, double z) {
		if (role() > 0) {
			double yaw = Math.toRadians(getYRot());
			double pitch = Math.toRadians(getXRot());
			double forward = x * Math.cos(pitch) - y * Math.sin(pitch);
			double up = x * Math.sin(pitch) + y * Math.cos(pitch);
			return position().add(forward * Math.cos(yaw) - z * Math.sin(yaw), up,
					forward * Math.sin(yaw) + z * Math.cos(yaw));
		}
		return position().add(alongZ() ? -z : x, y, alongZ() ? x : z);
	}

	@Override
	public void tick() {
		super.tick();
		// Clients only smooth toward server positions and run no logic.
		if (level().isClientSide()) {
			interpolation.interpolate();
			return;
		}
		// Train members only handle exits and chunk loading here, since their movement comes from
		// trainPose.
		if (train != null) {
			if (atStation()) {
				// Iterates over a copy because stopRiding removes entries from the passenger list.
				for (Entity p : List.copyOf(getPassengers())) {
					if (p instanceof Player player && exitRequests.contains(player.getUUID()) && safeExit(player) != null) player.stopRiding();
				}
			}
			// Renews the chunk ticket once a second instead of every tick.
			if (tickCount % 20 == 1) keepChunksLoaded((ServerLevel) level());
			return;
		}
		if (start == null) return;
		final ServerLevel serverLevel = (ServerLevel) level();
		if (tickCount % 20 == 1) keepChunksLoaded(serverLevel);
		if (atStation()) {
			for (Entity passenger : List.copyOf(getPassengers())) {
				if (passenger instanceof Player player && exitRequests.contains(player.getUUID()) && safeExit(player) != null) player.stopRiding();
			}
		}
		if (obstructed) {
			// Stay halted until the track just ahead is clear again.
			double distance = Math.clamp(motion.distance() + motion.direction() * ShuttleMotion.MAX_SPEED, 0.0, length);
			if (!canMoveTo(routePosition(distance))) return;
			obstructed = false;
		}

		// Moves only if the whole swept path is clear; otherwise it takes the blocked motion and
		// stays where it is.
		ShuttleMotion next = motion.next(length);
		Vec3 newPosition = routePosition(next.distance());
		if (canMoveTo(newPosition)) {
			motion = next;
			setPos(newPosition);
		} else {
			motion = motion.blocked();
			obstructed = true;
		}
		entityData.set(AT_STATION, motion.atStation(length));
		entityData.set(SPEED, (int) Math.round(motion.speed() * 1000));
		// Position is always set directly, so no velocity is kept.
		setDeltaMovement(Vec3.ZERO);
	}

	public void keepChunksLoaded(final ServerLevel level) {
		if (start == null && train == null) return;
		// Keeps a radius of 3 chunks loaded around the carriage's current chunk.
		level.getChunkSource().addTicketWithRadius(Railway.TICKET, new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4), 3);
	}

	private boolean canMoveTo(final Vec3 newPosition) {
		// Sweeps from the current box to the target box, so any other carriage anywhere along the
		// step blocks the move.
		return hasClearTrack(newPosition)
				&& level().getEntitiesOfClass(CarriageEntity.class, getBoundingBox().minmax(makeBoundingBox(newPosition)),
				carriage -> carriage != this).isEmpty();
	}

	public boolean hasClearTrack(final Vec3 newPosition) {
		if (start == null) return false;
		AABB sweep = getBoundingBox().minmax(makeBoundingBox(newPosition));
		double minimum = alongZ() ? sweep.minZ : sweep.minX;
		double maximum = alongZ() ? sweep.maxZ : sweep.maxX;
		// Every block across the sweep's span on the travel axis, at the start's row and height,
		// must be track laid on that axis. For example, spanning X from 94.5 to 106.5 checks x =
		// 94 through 106.
		for (int p = (int) Math.floor(minimum); p <= Math.floor(maximum); p++) {
			BlockPos position = new BlockPos(alongZ() ? start.getX() : p, start.getY(), alongZ() ? p : start.getZ());
			// Treats an unloaded chunk as blocked track.
			if (!level().hasChunkAt(position)) return false;
			final BlockState state = level().getBlockState(position);
			if (!state.is(Railway.TRACK) || state.getValue(RailwayTrackBlock.AXIS) != (alongZ() ? Direction.Axis.Z : Direction.Axis.X)) {
				return false;
			}
		}
		// Shrinks the box by 0.01 on the sides and bottom so that just touching the track or
		// nearby blocks does not count as a collision.
		AABB body = new AABB(sweep.minX + 0.01, sweep.minY + 0.01, sweep.minZ + 0.01,
				sweep.maxX - 0.01, sweep.maxY, sweep.maxZ - 0.01);
		return level().getWorldBorder().isWithinBounds(body) && !level().getBlockCollisions(this, body).iterator().hasNext();
	}

	@Override
	public InteractionResult interact(final Player player, final InteractionHand hand, final Vec3 location) {
		// Ignores off-hand clicks so one click is not handled twice, and the client just reports
		// success.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		if (level().isClientSide()) return InteractionResult.SUCCESS;
		// Only authenticated, non-spectator server players may board.
		if (!(player instanceof ServerPlayer serverPlayer) || !LandService.authenticated(serverPlayer) || player.isSpectator()) {
			return InteractionResult.FAIL;
		}
		if (role() == 1) {
			player.sendOverlayMessage(Component.literal("Посадка — в пассажирские вагоны."));
			return InteractionResult.CONSUME;
		}
		if (!atStation()) {
			player.sendOverlayMessage(Component.literal("Посадка возможна только на остановке."));
			return InteractionResult.CONSUME;
		}
		if (!player.isPassenger() && canAddPassenger(player)) {
			if (player.startRiding(this, false, true)) {
				player.sendOverlayMessage(Component.literal("Shift — выход на остановке."));
				// Resets speed to 0 and gives a dwell of at least 40 ticks, so the carriage waits
				// after someone boards.
				motion = new ShuttleMotion(motion.distance(), 0, motion.direction(), Math.max(40, motion.dwell()));
				if (train != null) RailwayService.get(serverPlayer.level().getServer()).trains().boarded(this, serverPlayer);
			}
			return InteractionResult.CONSUME;
		}
		player.sendOverlayMessage(Component.literal("Все места заняты."));
		return InteractionResult.CONSUME;
	}

	@Override
	protected void addPassenger(final Entity passenger) {
		super.addPassenger(passenger);
		if (level().isClientSide()) return;
		// Picks a seat on the server in this order: the rider's own reservation, then the first
		// unreserved seat, then the first slot with no synced id.
		int slot = -1;
		for (int i = 0; i < SEATS; i++) if (passenger.getUUID().equals(seats[i])) { slot = i; break; }
		if (slot < 0) for (int i = 0; i < SEATS; i++) if (seats[i] == null) { slot = i; break; }
		if (slot < 0) for (int i = 0; i < SEATS; i++) if (entityData.get(SEAT_IDS.get(i)) < 0) { slot = i; break; }
		if (slot >= 0) {
			seats[slot] = passenger.getUUID();
			entityData.set(SEAT_IDS.get(slot), passenger.getId());
		}
	}

	@Override
	protected void removePassenger(final Entity passenger) {
		super.removePassenger(passenger);
		if (level().isClientSide()) return;
		// Clears every reservation held by the rider, drops any pending exit request and, for
		// trains, tells the train service.
		for (int i = 0; i < SEATS; i++) {
			if (passenger.getUUID().equals(seats[i])) {
				seats[i] = null;
				entityData.set(SEAT_IDS.get(i), -1);
			}
		}
		exitRequests.remove(passenger.getUUID());
		if (train != null && passenger instanceof ServerPlayer player) {
			RailwayService.get(player.level().getServer()).trains().removed(this, player);
		}
	}

	public int seatOf(final Entity passenger) {
		// Reads the synced ids so it works on clients too; without a match it falls back to the
		// passenger's index in the list, or 0.
		for (int i = 0; i < SEATS; i++) if (entityData.get(SEAT_IDS.get(i)) == passenger.getId()) return i;
		return Math.max(0, getPassengers().indexOf(passenger));
	}

	@Override
	public Vec3 getPassengerRidingPosition(final Entity passenger) {
		final int seat = seatOf(passenger);
		// Pairs seats into rows: integer division puts seat 5 in row 2, at x -0.5; odd seats sit
		// at z +1 and even seats at z -1.
		return localPosition(-2.5 + seat / 2, 1.5, seat % 2 == 0 ? -1.0 : 1.0);
	}

	public boolean requestExit(final Player player) {
		// Returns true only when the carriage is at a stop and a safe spot exists now. Otherwise
		// the request is queued, and the message is sent only the first time, since a repeated add
		// returns false.
		if (atStation() && safeExit(player) != null) return true;
		if (!level().isClientSide() && exitRequests.add(player.getUUID())) {
			player.sendOverlayMessage(Component.literal(atStation()
					? "Выход перекрыт. Ожидаем свободное место на платформе."
					: "Вы выйдете на следующей остановке."));
		}
		return false;
	}

	private Vec3 safeExit(final LivingEntity passenger) {
		// Tries both sides at a distance of 4 and both ends at 2.5. A candidate must sit exactly
		// at floor height, getY() + 1. It then probes up to three rows outward by three columns
		// and returns the first such spot with no living entity in it.
		for (double side : new double[] {-4, 4}) {
			for (double along : new double[] {2.5, -2.5}) {
				BlockPos standing = BlockPos.containing(localPosition(side, 1.0, along));
				Vec3 candidate = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), standing, true);
				if (candidate == null || Math.abs(candidate.y - (getY() + 1.0)) >= 0.01) continue;
				for (double row : new double[] {0, 1, 2}) {
					for (double column : new double[] {0, -1, 1}) {
						BlockPos probe = BlockPos.containing(localPosition(side + column, 1.0, along + Math.signum(along) * row));
						Vec3 safe = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), probe, true);
						if (safe != null && Math.abs(safe.y - (getY() + 1.0)) < 0.01 && level()
								.getEntities(passenger, passenger.getType().getDimensions().makeBoundingBox(safe),
										entity -> entity instanceof LivingEntity && entity.isAlive())
								.isEmpty()) return safe;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
		Vec3 safe = safeExit(passenger);
		// Falls back to the default dismount spot when no clear platform spot is found.
		return safe != null ? safe : super.getDismountLocationForPassenger(passenger);
	}

	@Override
	protected void addAdditionalSaveData(final ValueOutput output) {
		// Unconfigured and train carriages write nothing, so they reload without a route.
		if (start == null) return;
		output.store("Start", BlockPos.CODEC, start);
		output.putBoolean("AlongZ", alongZ());
		output.putDouble("Length", length);
		output.putDouble("Distance", motion.distance());
		output.putDouble("Speed", motion.speed());
		output.putInt("Direction", motion.direction());
		output.putInt("Dwell", motion.dwell());
		output.putBoolean("Obstructed", obstructed);
		for (int i = 0; i < SEATS; i++) if (seats[i] != null) output.putString("Seat" + i, seats[i].toString());
	}

	@Override
	protected void readAdditionalSaveData(final ValueInput input) {
		start = input.read("Start", BlockPos.CODEC).orElse(null);
		if (start == null) return;
		try {
			final double savedLength = input.getDoubleOr("Length", 0);
			// Allows only a whole-number length from 16 to 6000. Any bad value ends in the catch
			// below, which leaves the carriage without a route.
			if (savedLength != Math.rint(savedLength) || savedLength < 16 || savedLength > 6000) throw new IllegalArgumentException();
			// Rebuilds the end block so that configure checks world bounds again; it also resets
			// motion, which is then replaced with the saved values.
			configure(start, start.offset(input.getBooleanOr("AlongZ", false) ? 0 : (int) savedLength, 0,
					input.getBooleanOr("AlongZ", false) ? (int) savedLength : 0));
			motion = new ShuttleMotion(input.getDoubleOr("Distance", 0),
					input.getDoubleOr("Speed", 0), input.getIntOr("Direction", 1), Math.min(ShuttleMotion.STOP_TICKS, input.getIntOr("Dwell", 0)));
			if (motion.distance() > length) throw new IllegalArgumentException();
			obstructed = input.getBooleanOr("Obstructed", false);
			setPos(routePosition(motion.distance()));
			entityData.set(AT_STATION, motion.atStation(length));
			for (int i = 0; i < SEATS; i++) {
				String saved = input.getStringOr("Seat" + i, "");
				// A malformed UUID throws IllegalArgumentException, which the catch below handles.
				if (!saved.isEmpty()) seats[i] = UUID.fromString(saved);
			}
		} catch (IllegalArgumentException invalid) {
			start = null;
			entityData.set(AT_STATION, false);
		}
	}
}
