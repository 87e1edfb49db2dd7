// Stand-in for blaze3d's PoseStack: a stack of transforms renderers push, change and pop.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Matrix4;

public class PoseStack {
    private final Deque<Matrix4> saved = new ArrayDeque<>();
    private Matrix4 current = Matrix4.IDENTITY;

    public void pushPose() {
        saved.push(current);
    }

    public void popPose() {
        if (saved.isEmpty()) throw new IllegalStateException("popPose without pushPose");
        current = saved.pop();
    }

    public void translate(double x, double y, double z) {
        current = current.multiply(Matrix4.translation(x, y, z));
    }

    public void scale(float x, float y, float z) {
        current = current.multiply(Matrix4.scaling(x, y, z));
    }

    public void mulPose(Matrix4 rotation) {
        current = current.multiply(rotation);
    }

    // The transform on top of the stack.
    public Matrix4 last() {
        return current;
    }

    public boolean isEmpty() {
        return saved.isEmpty();
    }
}
