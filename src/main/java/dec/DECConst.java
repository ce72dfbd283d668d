package dec;

/**
 * The largest number of 0, 3, 10 and 15 digits, used as interval bounds.
 */
public final class DECConst {
    public static final long LONG_0 = 0L;
    public static final long LONG_3 = 999L;
    public static final long LONG_10 = 9999999999L;
    public static final long LONG_15 = 999999999999999L;

    private DECConst() {
    }
}
