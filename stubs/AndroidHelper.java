/**
 * Stand-in for the Android port's helper, a host class that a phone does not have. On a phone
 * instance stays null, so the Android-only entries are not offered; only a test sets it.
 */
public class AndroidHelper {
    public static AndroidHelper instance;
}
