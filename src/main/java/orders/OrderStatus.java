/*
 * Status numbers are ordered so that ranges work: below 2 is pending, 100 and above is final.
 */
package orders;

public class OrderStatus {
    public static final int CONFIRMED = 2;
    public static final int FREE_RESERVED = 50;
    public static final int COMPLETED = 100;

    public static boolean isFinal(int status) {
        return status >= COMPLETED;
    }
}
