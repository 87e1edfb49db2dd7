// Stand-in for Minecraft's Block: a block type with its states; vanilla ones live in Blocks, registered by id.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    // Flags of Level.setBlock.
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = UPDATE_INVISIBLE;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    // The state to place for a player's placement; null means it cannot be placed there.
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    // A box in sixteenths of a block.
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    // The position next to pos on that side.
    public static BlockPos neighbour(BlockPos pos, Direction direction) {
        return switch (direction) {
            case DOWN -> pos.offset(0, -1, 0);
            case UP -> pos.offset(0, 1, 0);
            case NORTH -> pos.offset(0, 0, -1);
            case SOUTH -> pos.offset(0, 0, 1);
            case WEST -> pos.offset(-1, 0, 0);
            case EAST -> pos.offset(1, 0, 0);
        };
    }

    // Tag membership goes by the id this block is registered under.
    public boolean isIn(TagKey<Block> tag) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id != null && tag.contains(id);
    }

    public float getExplosionResistance() {
        return properties.explosionResistance();
    }

    public String getDescriptionId() {
        // An unregistered block gives "block.unregistered" here. In Minecraft, a block built
        // without an id fails in its constructor.
        return properties.id() == null ? "block.unregistered" : "block." + properties.id().identifier().getNamespace()
                + "." + properties.id().identifier().getPath().replace('/', '.');
    }

    public String idString() {
        return properties.id() == null ? "unregistered" : properties.id().identifier().toString();
    }

    @Override
    public String toString() {
        return "Block{" + idString() + "}";
    }
}
