// Stand-in for Minecraft's Climate: the seeded noise fields the generator reads (continents, erosion, rivers, climate).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    // Smooth seeded value noise in block coordinates; each field is a sum of octaves in -1..1.
    public static final class Sampler {
        private final long seed;

        /**
         * This Sampler works out each field from a seed hash in block coordinates, unlike
         * Minecraft's, which evaluates density functions into a TargetPoint at quarter-block
         * coordinates.
         */
        public Sampler(long seed) {
            this.seed = seed;
        }

        public double continentalness(int x, int z) {
            return fbm(1, x, z, 1.0 / 640.0, 4);
        }

        public double erosion(int x, int z) {
            return fbm(2, x, z, 1.0 / 320.0, 3);
        }

        public double hills(int x, int z) {
            return fbm(3, x, z, 1.0 / 48.0, 3);
        }

        public double river(int x, int z) {
            return fbm(4, x, z, 1.0 / 384.0, 2);
        }

        public double temperature(int x, int z) {
            return fbm(5, x, z, 1.0 / 720.0, 3);
        }

        public double humidity(int x, int z) {
            return fbm(6, x, z, 1.0 / 520.0, 3);
        }

        // A 0..1 value fixed per (salt, x, z), for placing single features such as trees.
        public double scatter(int salt, int x, int z) {
            return (hash(salt + 100, x, z) >>> 11) * 0x1.0p-53;
        }

        private double fbm(int salt, int x, int z, double frequency, int octaves) {
            double sum = 0.0, amplitude = 1.0, norm = 0.0;
            for (int octave = 0; octave < octaves; octave++) {
                sum += amplitude * value(salt * 31 + octave, x * frequency, z * frequency);
                norm += amplitude;
                amplitude *= 0.5;
                frequency *= 2.0;
            }
            return sum / norm;
        }

        private double value(int salt, double x, double z) {
            int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
            double fx = smooth(x - x0), fz = smooth(z - z0);
            double a = corner(salt, x0, z0), b = corner(salt, x0 + 1, z0);
            double c = corner(salt, x0, z0 + 1), d = corner(salt, x0 + 1, z0 + 1);
            return lerp(fz, lerp(fx, a, b), lerp(fx, c, d));
        }

        private double corner(int salt, int x, int z) {
            return (hash(salt, x, z) >>> 11) * 0x1.0p-52 - 1.0;
        }

        private long hash(int salt, int x, int z) {
            long h = seed ^ 0x9E3779B97F4A7C15L * (salt + 1);
            h ^= x * 0xC2B2AE3D27D4EB4FL;
            h = Long.rotateLeft(h, 31) * 0x165667B19E3779F9L;
            h ^= z * 0x94D049BB133111EBL;
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 32;
            return h;
        }

        private static double smooth(double t) {
            return t * t * (3.0 - 2.0 * t);
        }

        private static double lerp(double t, double a, double b) {
            return a + (b - a) * t;
        }
    }
}
