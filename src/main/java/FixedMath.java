// Fixed-point arithmetic with 12 fractional bits.
public abstract class FixedMath
{
	private static int SHIFT = 12;
    /**
     * ONE is 4096, so 1.5 is stored as 6144.
     */
    private static int ONE = 1 << SHIFT;

	private static int MASK = ONE - 1;
    private static int ZERO = 0;
    /**
     * 12868 / 4096 is about 3.1416.
     */
    private static int PI_FIXED = 12868;
    
    private static int[] EXP_POWERS = { ONE, 11134, 30266, 82270, 223636 };
    
	public static int PI = PI_FIXED;
    
    /**
     * Rounds half away from zero: 6144 (1.5) gives 2, and -6144 gives -2.
     */
    public static int toInt(int paramInt)
    {
        if (paramInt < 0) {
            return -(roundAway(-paramInt, 0) >> SHIFT);
        }
        return roundAway(paramInt, 0) >> SHIFT;
    }
    
    public static int fromInt(int paramInt)
    {
        return paramInt << SHIFT;
    }
    
    private static int max(int paramInt1, int paramInt2) {
        return paramInt1 >= paramInt2 ? paramInt1 : paramInt2;
    }
    
    // Adds 0.5 away from zero so that the following shift rounds.
    private static int roundAway(int paramInt1, int paramInt2)
    {
        int i = 5;
        // Because the divisor is a whole number, divide takes its fast path: 20480 / 10 = 2048,
        // which is one half.
        int j = divide(i << SHIFT, 10 << SHIFT);
        if (paramInt1 < 0) {
            j = -j;
        }
        return paramInt1 + j;
    }
    
    public static int multiply(int paramInt1, int paramInt2)
    {
        boolean flag = false;
        int i = SHIFT;
        int j = MASK;
        int k = paramInt1 & j;
        // If either operand is a whole number, a plain shift and multiply gives the exact result
        // with no overflow scaling.
        if (k == 0) {
            return (paramInt1 >> i) * paramInt2;
        }
        k = paramInt2 & j;
        if (k == 0) {
            return paramInt1 * (paramInt2 >> i);
        }
        if (((paramInt1 < 0) && (paramInt2 > 0)) || ((paramInt1 > 0) && (paramInt2 < 0))) {
            flag = true;
        }
        if (paramInt1 < 0) {
            paramInt1 = -paramInt1;
        }
        if (paramInt2 < 0) {
            paramInt2 = -paramInt2;
        }
        // Large operands are shifted down until the partial products fit in 31 bits. This trades
        // low-order precision for range.
        while (max(paramInt1, paramInt2) >= 1 << 31 - i)
        {
            paramInt1 >>= 1;
            paramInt2 >>= 1;
            j >>= 1;
            i--;
        }
        int m = (paramInt1 >> i) * (paramInt2 >> i) << i;
        m += (paramInt1 & j) * (paramInt2 & j) >> i;
        m += (paramInt1 & (j ^ 0xFFFFFFFF)) * (paramInt2 & j) >> i;
        m += (paramInt1 & j) * (paramInt2 & (j ^ 0xFFFFFFFF)) >> i;
        m <<= (SHIFT - i);
        if ((m < 0) || (((m & j) == 0) && (m < 0))) {
            throw new ArithmeticException("Overflow");
        }
        if (flag) {
            return -m;
        }
        return m;
    }

    /**
     * A zero divisor reaches the integer division at 416 and throws ArithmeticException.
     */
    public static int divide(int paramInt1, int paramInt2)
    {
        boolean flag = false;
        int i = SHIFT;
        if (paramInt2 == ONE) {
            return paramInt1;
        }
        if ((paramInt2 & MASK) == 0) {
            return paramInt1 / (paramInt2 >> i);
        }
        if (((paramInt1 < 0) && (paramInt2 > 0)) || ((paramInt1 > 0) && (paramInt2 < 0))) {
            flag = true;
        }
        if (paramInt1 < 0) {
            paramInt1 = -paramInt1;
        }
        if (paramInt2 < 0) {
            paramInt2 = -paramInt2;
        }
        while (max(paramInt1, paramInt2) >= 1 << 31 - i)
        {
            paramInt1 >>= 1;
            paramInt2 >>= 1;
            i--;
        }
        int j = (paramInt1 << i) / paramInt2 << (SHIFT - i);
        if (flag) {
            return -j;
        }
        return j;
    }
    
    public static int add(int paramInt1, int paramInt2) {
         	
        return paramInt1 + paramInt2;
    }
    
    public static int subtract(int paramInt1, int paramInt2)
    {
 
        return paramInt1 - paramInt2;
    }
    
    public static int abs(int paramInt)
    {
        if (paramInt < 0) {
            return -paramInt;
        }
        return paramInt;
    }
    
    // Newton iteration with a fixed number of steps.
    public static int sqrt(int paramInt)
    {
        // Starts from (x + 1) / 2 and always runs 16 steps. For example, sqrt(16384), which is
        // 4.0, gives 8192, which is 2.0.
        int i = 16;
        int j = paramInt;
        if (paramInt < 0) {
            throw new ArithmeticException("Bad Input");
        }
        if (j == 0) {
            return 0;
        }
        int k = j + ONE >> 1;
        for (int n = 0; n < i; n++) {
            k = k + divide(j, k) >> 1;
        }
        if (k < 0) {
            throw new ArithmeticException("Overflow");
        }
        return k;
    }
    
    // Polynomial sine approximation; the argument is in fixed-point radians.
    public static int sinDeg(int paramInt1)
    {
        int i = 180;
        int j;
        // Converts radians to degrees and reduces the angle to the range 0 to 360.
        int k = j = multiply(paramInt1, divide(i << SHIFT, PI));
        int m = 360;
        m = k % (m << SHIFT);
        if (m < 0)
        {
            m += (360 << SHIFT);
        }
        int n = m;
        int i1 = 90;
        // Folds the angle into the range -90 to 90, where the polynomial is accurate. Angles from
        // 90 to 270 are mirrored about 180.
        if ((m < i1 << SHIFT) || (m >= 270 << SHIFT))
        {
            i1 = 270;
            i1 <<= SHIFT;
            if (m >= i1)
            {
                i1 = 360;
                if (m < i1 << SHIFT)
                {
                    i1 = 360;
                    i1 <<= SHIFT;
                    n = -(i1 - m);
                }
            }
        }
        else
        {
            i1 = 180;
            n = (i1 << SHIFT) - m;
        }
        // Dividing by 90 turns degrees into a fixed-point fraction of a quarter turn, in the range
        // -1 to 1.
        int i2 = n / 90;
        int i3;
        int i4 = i3 = multiply(i2, i2);
        int i5 = -18;
        int i6 = multiply(i5, i3) + 326;
        i6 = multiply(i6, i4) - 2646;
        i6 = multiply(i6, i4) + 6434;
        i6 = multiply(i6, i2);
        return i6;
    }
    
    public static int cosDeg(int paramInt1)
    {
        // Uses the identity cos x = sin(pi/2 - x), with x in radians.
        return sinDeg(PI / 2 - paramInt1);
    }
}
