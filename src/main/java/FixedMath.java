// Fixed-point arithmetic with 12 fractional bits.
public abstract class FixedMath
{
	/**
	 * Values are ints scaled by 4096 (1 << SHIFT), so 1.5 is 6144 and MASK selects the 12
	 * fractional bits.
	 */
	private static int SHIFT = 12;
    private static int ONE = 1 << SHIFT;

	private static int MASK = ONE - 1;
    private static int ZERO = 0;
    private static int PI_FIXED = 12868;
    
    private static int[] EXP_POWERS = { ONE, 11134, 30266, 82270, 223636 };
    
	public static int PI = PI_FIXED;
    
    /**
     * Rounds halves away from zero: 1.5 (6144) becomes 2, and -1.5 becomes -2 because a negative
     * value is rounded as a magnitude and then negated.
     */
    public static int toInt(int value)
    {
        if (value < 0) {
            return -(roundAway(-value, 0) >> SHIFT);
        }
        return roundAway(value, 0) >> SHIFT;
    }
    
    public static int fromInt(int value)
    {
        return value << SHIFT;
    }
    
    private static int max(int a, int b) {
        return a >= b ? a : b;
    }
    
    // Adds 0.5 away from zero so that the following shift rounds.
    private static int roundAway(int value, int unused)
    {
        // The divisor has no fractional bits, so divide takes its integer path: 20480 / 10 = 2048,
        // which is 0.5.
        int half = divide(5 << SHIFT, 10 << SHIFT);
        if (value < 0) {
            half = -half;
        }
        return value + half;
    }
    
    public static int multiply(int a, int b)
    {
        boolean negative = false;
        int shift = SHIFT;
        int mask = MASK;
        // When one factor is a whole number, a plain integer product is exact: multiply(2.0, 1.5)
        // is 2 * 6144 = 12288, which is 3.0.
        if ((a & mask) == 0) {
            return (a >> shift) * b;
        }
        if ((b & mask) == 0) {
            return a * (b >> shift);
        }
        if (((a < 0) && (b > 0)) || ((a > 0) && (b < 0))) {
            negative = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // Both magnitudes are halved until they fit below 1 << (31 - shift), losing one bit of
        // precision per step; the final shift by SHIFT - shift restores the scale.
        while (max(a, b) >= 1 << 31 - shift)
        {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            shift--;
        }
        // The product is built from the whole and fractional parts separately, so that no partial
        // product needs more than 32 bits.
        int result = (a >> shift) * (b >> shift) << shift;
        result += (a & mask) * (b & mask) >> shift;
        result += (a & ~mask) * (b & mask) >> shift;
        result += (a & mask) * (b & ~mask) >> shift;
        result <<= (SHIFT - shift);
        if ((result < 0) || (((result & mask) == 0) && (result < 0))) {
            throw new ArithmeticException("Overflow");
        }
        if (negative) {
            return -result;
        }
        return result;
    }

    /**
     * A zero divisor reaches the integer division and throws ArithmeticException.
     */
    public static int divide(int a, int b)
    {
        boolean negative = false;
        int shift = SHIFT;
        if (b == ONE) {
            return a;
        }
        if ((b & MASK) == 0) {
            // Whole-number divisor: integer division truncates toward zero, so divide(1.0, 3.0) is
            // 4096 / 3 = 1365.
            return a / (b >> shift);
        }
        if (((a < 0) && (b > 0)) || ((a > 0) && (b < 0))) {
            negative = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        while (max(a, b) >= 1 << 31 - shift)
        {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        // Shifting the dividend first keeps the quotient scaled: divide(1.0, 1.5) is (4096 << 12)
        // / 6144 = 2730, about 0.667.
        int result = (a << shift) / b << (SHIFT - shift);
        if (negative) {
            return -result;
        }
        return result;
    }
    
    public static int add(int a, int b) {
         	
        return a + b;
    }
    
    public static int subtract(int a, int b)
    {
 
        return a - b;
    }
    
    public static int abs(int value)
    {
        if (value < 0) {
            return -value;
        }
        return value;
    }
    
    // Newton iteration with a fixed number of steps.
    public static int sqrt(int value)
    {
        if (value < 0) {
            throw new ArithmeticException("Bad Input");
        }
        if (value == 0) {
            return 0;
        }
        // Starts from (value + 1.0) / 2; for 4.0 that is 2.5 (10240), and the next step gives
        // about 2.05 (8396), moving toward 2.0 (8192).
        int root = value + ONE >> 1;
        for (int step = 0; step < 16; step++) {
            root = root + divide(value, root) >> 1;
        }
        if (root < 0) {
            throw new ArithmeticException("Overflow");
        }
        return root;
    }
    
    // Polynomial sine approximation; the argument is in fixed-point radians.
    public static int sin(int radians)
    {
        // Converts radians to degrees through 180 / PI, then reduces them to 0 to 360 degrees,
        // adding 360 when the remainder is negative.
        int degrees = multiply(radians, divide(180 << SHIFT, PI)) % (360 << SHIFT);
        if (degrees < 0)
        {
            degrees += (360 << SHIFT);
        }
        int folded = degrees;
        // Folds the angle into -90 to 90 degrees with the same sine: 300 becomes -60 and 120
        // becomes 60.
        if ((degrees < 90 << SHIFT) || (degrees >= 270 << SHIFT))
        {
            if (degrees >= 270 << SHIFT)
            {
                if (degrees < 360 << SHIFT)
                {
                    folded = -((360 << SHIFT) - degrees);
                }
            }
        }
        else
        {
            folded = (180 << SHIFT) - degrees;
        }
        // x is the fraction of a quarter turn, from -1.0 to 1.0, and the odd polynomial is
        // evaluated by Horner's rule; for 90 degrees x is 4096, the steps give 308, -2338 and
        // 4096, so sin returns exactly 1.0.
        int x = folded / 90;
        int xSquared = multiply(x, x);
        int result = multiply(-18, xSquared) + 326;
        result = multiply(result, xSquared) - 2646;
        result = multiply(result, xSquared) + 6434;
        return multiply(result, x);
    }
    
    public static int cos(int radians)
    {
        // Uses the identity cos(r) = sin(pi/2 - r), with PI / 2 as 6434.
        return sin(PI / 2 - radians);
    }
}
