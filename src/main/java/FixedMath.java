/**
 * Static fixed-point math helper (8-bit fractional part).
 * Provides conversions, arithmetic, and trigonometric functions.
 */
final class FixedMath {
    /**
     * One full turn is spread over 64 entries, with 256 standing for 1.0. Entry 16 is the quarter
     * turn.
     */
    private static int sinTable[] = {
        0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255,
        256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50, 25,
        0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237, -245, -251, -255,
        -256, -255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121, -98, -74, -50, -25
    };

    static {
        // Cosine and tangent tables; built here but not kept
        int[] cosTable = {
            256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50, 25,
            0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237, -245, -251, -255,
            -256, -255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121, -98, -74, -50, -25,
            0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255
        };

        int[] tanTable = {
            0, 6, 13, 19, 25, 32, 38, 44, 51, 57, 64, 71, 78, 85, 92, 99,
            106, 113, 121, 129, 137, 145, 153, 162, 171, 180, 190, 200, 210, 221, 232, 244,
            256, 269, 282, 297, 312, 328, 345, 363, 383, 404, 427, 452, 479, 509, 541, 578,
            618, 664, 715, 775, 844, 925, 1022, 1140, 1287, 1475, 1726, 2076, 2599, 3471, 5211, 10428,
            20000
        };
    }

    /** Prevents instantiation. */
    private FixedMath() {}

    /**
     * Converts an integer value to fixed-point.
     */
    public static int toFixed(int n) {
        return n << 8;
    }

    /**
     * Converts a fixed-point value to integer.
     */
    public static int toInt(int n) {
        return n >> 8;
    }

    /**
     * Returns 2048 in fixed-point; the argument is ignored.
     */
    public static int maxFixed(int n) {
        return 2048 << 8;
    }

    /**
     * Multiplies two fixed-point values.
     */
    public static int multiply(int a, int b) {
        // The product of two 8-bit-fraction values has 16 fraction bits, so it is shifted back by
        // 8. The product must fit in an int.
        return (a * b) >> 8;
    }

    /**
     * Divides two fixed-point values.
     */
    public static int divide(int x, int y) {
        // x is pre-shifted so the quotient keeps 8 fraction bits. A y of 0 throws
        // ArithmeticException.
        return (x << 8) / y;
    }

    /** v advanced by ratePerSec over dtMs milliseconds. */
    public static int scaleValue(int v, int ratePerSec, int dtMs) {
        // The multiply is done before the divide, and the result truncates toward zero. Example: v
        // 10, rate 300, dt 16 gives 10 + 4800/1000 = 14.
        return v + ratePerSec * dtMs / 1000;
    }

    /**
     * Fixed-point square root.
     */
    public static int sqrt(int n) {
        // The limit keeps mid*mid within int range in integerSqrt. The first mid is at most 44721,
        // and 44721 squared is just under 2^31.
        int limit = 44721 << 1;
        if (n > limit) {
            // Scale large inputs down by a square factor before taking the root
            int iterations = 2;
            int reduced = n;
            while (reduced > limit) {
                // reduced is about n/k² rounded down to whole units. The root is scaled back by k,
                // since sqrt(k²x) = k·sqrt(x).
                reduced = (n / (iterations * iterations << 8)) << 8;
                if (reduced >= limit) {
                    iterations++;
                }
            }

            int root = integerSqrt(reduced);
            return multiply(root, iterations << 8);
        } else {
            return integerSqrt(n);
        }
    }

    private static int integerSqrt(int n) {
        if (n < 0) {
            throw new ArithmeticException("Negative value sent to FGFixed.sqrt()");
        }
        if (n == 0) {
            return 0;
        }

        // The search range [0, n+1) always holds the root. The result is the floor root.
        int high = n + 1;
        int low = 0;
        int mid = high / 2;
        int result = 0;
        int done = 0;

        // Binary search for the integer square root
        while (done == 0) {
            int square = mid * mid;
            if (square > n) {
                if (mid - 1 == low) {
                    result = low;
                    done = 1;
                }
                high = mid;
                mid = low + (high - low) / 2;
            } else if (square < n) {
                if (mid + 1 == high) {
                    result = mid;
                    done = 1;
                }
                low = mid;
                mid += (high - low) / 2;
            } else {
                result = mid;
                done = 1;
            }
        }

        // For a fixed input v·256, the raw root is sqrt(v)·16, so shifting left by 4 gives sqrt(v)
        // in fixed point. Example: 1024 gives 32, then 512, which is 2.0.
        return result << 4;
    }

    /**
     * Fixed-point sine.
     *
     * @param n angle in fixed-point, 4096 units per full turn
     * @return sine value (fixed-point, range -256..256)
     */
    public static int sin(int n) {
        // Negative angles are wrapped into 0..4095. Example: -1024 becomes 3072.
        n >>= 8;
        if (n < 0) {
            n = -n;
            n %= 4096;
            n = (-n + 4096) % 4096;
        } else {
            n %= 4096;
        }

        // Each table step covers 64 angle units, and the result is interpolated between
        // neighbouring entries. Example: n 96 gives index 1 and 25 + 32*25/64 = 37.
        int index = n * sinTable.length / 4096;
        int frac = (index << 12) / sinTable.length;
        int nextFrac = (index + 1 << 12) / sinTable.length;

        int val1 = sinTable[index];
        // The last entry interpolates toward entry 0 to close the circle.
        int val2 = (index + 1 == sinTable.length) ? sinTable[0] : sinTable[index + 1];

        return val1 + (n - frac) * (val2 - val1) / (nextFrac - frac);
    }
}
