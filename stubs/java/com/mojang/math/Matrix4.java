// Stand-in for the 4x4 transform matrices Minecraft's poses use (JOML in the game): a plain immutable affine matrix.
package com.mojang.math;

import net.minecraft.world.phys.Vec3;

public final class Matrix4 {
    /**
     * Entries are doubles, where JOML's Matrix4f holds floats.
     */
    public static final Matrix4 IDENTITY = new Matrix4(new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});

    // Row-major: m[row * 4 + column].
    private final double[] m;

    private Matrix4(double[] m) {
        this.m = m;
    }

    public static Matrix4 translation(double x, double y, double z) {
        return new Matrix4(new double[]{1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    public static Matrix4 scaling(double x, double y, double z) {
        return new Matrix4(new double[]{x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
    }

    public static Matrix4 rotationX(double radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Matrix4(new double[]{1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1});
    }

    public static Matrix4 rotationY(double radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Matrix4(new double[]{c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1});
    }

    public static Matrix4 rotationZ(double radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Matrix4(new double[]{c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    // this * other: other is applied first, then this.
    public Matrix4 multiply(Matrix4 other) {
        // Builds a new matrix and changes neither operand, unlike JOML's Matrix4f.mul, which
        // stores the product in the receiver.
        double[] out = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) sum += m[row * 4 + k] * other.m[k * 4 + column];
                out[row * 4 + column] = sum;
            }
        }
        return new Matrix4(out);
    }

    public Vec3 transformPosition(double x, double y, double z) {
        return new Vec3(m[0] * x + m[1] * y + m[2] * z + m[3],
            m[4] * x + m[5] * y + m[6] * z + m[7],
            m[8] * x + m[9] * y + m[10] * z + m[11]);
    }

    public Vec3 translationPart() {
        return new Vec3(m[3], m[7], m[11]);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < 16; i++) out.append(i == 0 ? "" : i % 4 == 0 ? "; " : " ").append(Math.round(m[i] * 1000) / 1000.0);
        return out.append(']').toString();
    }
}
