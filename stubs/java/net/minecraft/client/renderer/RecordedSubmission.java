// Stand-in helper: one thing a renderer submitted to a RecordingSubmitNodeCollector, with the pose it was submitted under.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.math.Matrix4;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Records what a renderer submitted, with its pose, so describe() can report camera-relative
 * places. A BlockModel reports the box around all its quads' corners after the pose: a unit cube
 * translated by (2, 0, -1) gives box (2.000, 0.000, -1.000) to (3.000, 1.000, 0.000).
 */
public sealed interface RecordedSubmission {
    Matrix4 pose();

    // One line for a run's output.
    String describe();

    // Where the pose puts the model's origin (relative to the camera).
    default Vec3 origin() {
        return pose().translationPart();
    }

    record BlockModel(Matrix4 pose, BlockState state, List<BakedQuad> quads, int lightCoords, int overlayCoords, int outlineColor)
            implements RecordedSubmission {
        public BlockModel {
            quads = List.copyOf(quads);
        }

        // Each quad's corners under the pose.
        public List<List<Vec3>> transformedQuads() {
            List<List<Vec3>> out = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) out.add(quad.vertices().stream().map(v -> pose.transformPosition(v.x, v.y, v.z)).toList());
            return out;
        }

        @Override
        public String describe() {
            Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            List<Vec3> corners = transformedQuads().stream().flatMap(List::stream).toList();
            if (corners.isEmpty()) return "block " + block + " at " + format(origin()) + ", no quads";
            Vec3 min = corners.stream().reduce((a, b) -> new Vec3(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z))).get();
            Vec3 max = corners.stream().reduce((a, b) -> new Vec3(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z))).get();
            return String.format(Locale.ROOT, "block %s in box %s to %s, %d quads", block, format(min), format(max), quads.size());
        }
    }

    record Model(Matrix4 pose, Identifier model, int lightCoords, int overlayCoords, int outlineColor) implements RecordedSubmission {
        @Override
        public String describe() {
            return "model " + model + " at " + format(origin());
        }
    }

    record Text(Matrix4 pose, float x, float y, String text, boolean dropShadow, Font.DisplayMode displayMode,
            int lightCoords, int color, int backgroundColor, int outlineColor) implements RecordedSubmission {
        @Override
        public String describe() {
            return String.format(Locale.ROOT, "text \"%s\" at %s color #%08X", text, format(pose.transformPosition(x, y, 0)), color);
        }
    }

    private static String format(Vec3 point) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", point.x, point.y, point.z);
    }
}
