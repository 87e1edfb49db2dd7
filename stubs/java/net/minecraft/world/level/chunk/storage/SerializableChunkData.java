// Stand-in for Minecraft's SerializableChunkData: the set blocks and the block entities of a level's chunks
// as NBT, and back. States are written as {Name, Properties}; unknown blocks or values are an error.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Minecraft saves a chunk as sections of paletted block states, while this stub writes a flat list
 * of only the positions that were set.
 */
public final class SerializableChunkData {
    private SerializableChunkData() {
    }

    /**
     * Minecraft's chunk data also carries the data version, status, heightmaps and light, while
     * this stub writes only the chunk position, blocks and block entities.
     */
    public static CompoundTag write(Level level, LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("zPos", chunk.getPos().z());
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, BlockState> entry : chunk.storedStates().entrySet()) {
            CompoundTag block = writeState(entry.getValue());
            block.putLong("Pos", entry.getKey());
            blocks.add(block);
        }
        tag.put("Blocks", blocks);
        ListTag entities = new ListTag();
        for (BlockEntity entity : chunk.getBlockEntities().values()) {
            entities.add(entity.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("BlockEntities", entities);
        return tag;
    }

    // Puts the stored blocks back as they were (no block reacts), then their block entities with their data.
    public static void read(Level level, CompoundTag tag) throws IOException {
        LevelChunk chunk = level.getChunk(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0));
        ListTag blocks = tag.getListOrEmpty("Blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            BlockPos pos = BlockPos.of(block.getLongOr("Pos", 0L));
            chunk.storeState(pos.getX(), pos.getY(), pos.getZ(), readState(block));
        }
        ListTag entities = tag.getListOrEmpty("BlockEntities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag data = entities.getCompoundOrEmpty(i);
            BlockPos pos = new BlockPos(data.getIntOr("x", 0), data.getIntOr("y", 0), data.getIntOr("z", 0));
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
                throw new IOException("Block entity " + data.getStringOr("id", "?") + " at " + pos + " without its block");
            }
            BlockEntity entity = entityBlock.newBlockEntity(pos, state);
            if (entity == null) continue;
            entity.setLevel(level);
            entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
            chunk.putBlockEntity(entity);
        }
    }

    public static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getProperties()) properties.putString(property.getName(), valueName(state, property));
            tag.put("Properties", properties);
        }
        return tag;
    }

    public static BlockState readState(CompoundTag tag) throws IOException {
        Identifier id = Identifier.parse(tag.getStringOr("Name", "minecraft:air"));
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(() -> new IOException("Unknown block " + id));
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String name : properties.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property == null) throw new IOException("Unknown property " + name + " of " + id);
            state = withValue(state, property, properties.getStringOr(name, ""), id);
        }
        return state;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value,
            Identifier block) throws IOException {
        T parsed = property.getValue(value).orElseThrow(() -> new IOException(
                "Invalid value " + value + " of " + property.getName() + " for " + block));
        return state.setValue(property, parsed);
    }
}
