package dalvenex.android.util;

/** Logging of the app's classes, handed on to android.util.Log. */
public class Log {

    public static int i(String aTag, String aMessage) {
        return android.util.Log.i(aTag, aMessage);
    }

    public static int e(String aTag, String aMessage, Throwable aThrowable) {
        return android.util.Log.e(aTag, aMessage, aThrowable);
    }
}
