/*
 * Checks the fixed-point helpers, where 4096 is one unit, against worked values, and sine and
 * cosine against angles in radians.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {
    @Test
    public void roundingMultiplyDivideAndSquareRoot() {
        // 6144 is 1.5 and rounds to 2, -1.5 rounds to -2, and 5000, about 1.22, rounds to 1.
        assertEquals(2, FixedMath.toInt(6144));
        assertEquals(-2, FixedMath.toInt(-6144));
        assertEquals(1, FixedMath.toInt(5000));
        // 1.5 times 2.5 is 3.75, which is 15360.
        assertEquals(15360, FixedMath.multiply(6144, 10240));
        assertEquals(-15360, FixedMath.multiply(-6144, 10240));
        assertEquals(6144, FixedMath.divide(FixedMath.fromInt(3), FixedMath.fromInt(2)));
        assertEquals(FixedMath.fromInt(4), FixedMath.divide(FixedMath.fromInt(6), 6144));
        // The square root of 4.0, 16384, is 2.0, 8192.
        assertEquals(8192, FixedMath.sqrt(16384));
        assertEquals(0, FixedMath.sqrt(0));
    }

    @Test(expected = ArithmeticException.class)
    public void squareRootOfANegativeNumberIsRefused() {
        FixedMath.sqrt(-1);
    }

    @Test
    public void sineAndCosineTakeRadians() {
        int[][] cases = {{0, 0, 4096}, {FixedMath.PI / 2, 4096, 0}, {FixedMath.PI, 0, -4096}, {FixedMath.PI / 6, 2048, 3547}};
        for (int[] c : cases) {
            // Each result may miss by under 40 units, about one percent of a unit.
            assertTrue(Math.abs(FixedMath.sin(c[0]) - c[1]) < 40);
            assertTrue(Math.abs(FixedMath.cos(c[0]) - c[2]) < 40);
        }
    }
}
