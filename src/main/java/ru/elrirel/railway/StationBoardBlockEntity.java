/*
 * Stores the text drawn on one station board block and keeps clients in step. setText ignores
 * equal values; otherwise it marks the entity dirty and sends a block update. saveAdditional
 * writes the Text as JSON under "Board". The update tag and packet reuse that saved data, so
 * clients get the same string the world save holds.
 */
package ru.elrirel.railway;

import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Visual display configuration for one station board. */
public final class StationBoardBlockEntity extends BlockEntity {
	private static final Gson JSON = new Gson();

	public record Text(List<String> lines, float width, float height, int color,
	                   float offsetX, float offsetY) {
		public Text(List<String> lines, float width, float height, int color) {
			this(lines, width, height, color, 0, 0);
		}
		public Text {
			lines = List.copyOf(lines);
			// The limits are: up to four lines of 128 characters, width 0.5 to 6, height 0.4 to 3,
			// and offsets within ±1, all finite.
			if (lines.size() > 4 || lines.stream().anyMatch(line -> line.length() > 128) ||
					!Float.isFinite(width) || !Float.isFinite(height) || width < 0.5f || width > 6f ||
					height < 0.4f || height > 3f || !Float.isFinite(offsetX) ||
					!Float.isFinite(offsetY) || Math.abs(offsetX) > 1 || Math.abs(offsetY) > 1) {
				throw new IllegalArgumentException("Invalid station board");
			}
		}
	}

	/**
	 * The default board has no lines, a size of 1 by 1 and zero offsets.
	 */
	private Text text = new Text(List.of(), 1, 1, 0xFFF1DFB0);

	public StationBoardBlockEntity(BlockPos position, BlockState state) {
		super(Railway.STATION_BOARD_ENTITY, position, state);
	}

	public Text text() {
		return text;
	}

	public void setText(Text next) {
		// Records compare component-wise, so an unchanged board causes no save and no network
		// traffic.
		if (next.equals(text)) return;
		text = next;
		setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putString("Board", JSON.toJson(text));
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		String saved = input.getStringOr("Board", "");
		// A missing or empty entry keeps the current text; a JSON null throws rather than leaving
		// the text null.
		if (!saved.isEmpty()) text = Objects.requireNonNull(JSON.fromJson(saved, Text.class));
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
