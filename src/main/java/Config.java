import java.util.Random;

/**
 * The ids of a run, saved with the record, and the community page they are sent to.
 */
public final class Config {
    public static long startTime;
    public static int firstKeyTime;
    public static int randomId;
    public static String communityUrl;

    private static final Random random = new Random();

    /**
     * A random number of the given count of bits, 1 to 32.
     */
    public static int random(int bits) {
        // The unsigned shift keeps the top bits, so 8 bits gives 0 to 255. At 32 bits the result
        // can be negative.
        return random.nextInt() >>> (32 - bits);
    }

    /**
     * The community URL with the code, the language and the run ids; null without a community URL.
     */
    public static String buildUrl(int code, String language) {
        // Without a community URL there is nothing to build, so callers must handle null.
        if (communityUrl == null) {
            return null;
        }
        // A URL that already carries a query gets the parameters after '&' instead of a second
        // '?'.
        return communityUrl + (communityUrl.indexOf('?') < 0 ? "?" : "&") + "code=" + code + "&lang=" + language
                + "&start=" + startTime + "&key=" + firstKeyTime + "&id=" + randomId;
    }
}
