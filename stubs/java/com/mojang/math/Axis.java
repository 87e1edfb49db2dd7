// Stand-in for Mojang's Axis: makes a rotation about a fixed axis (a matrix here, not a quaternion).
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis YP = Matrix4::rotationY;
    Axis ZP = Matrix4::rotationZ;

    Matrix4 rotation(float radians);

    default Matrix4 rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
