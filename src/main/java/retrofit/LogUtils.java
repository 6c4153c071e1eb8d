/*
 * Prints to the console only while a static flag, enabled by default, stays on; it can be toggled
 * at runtime.
 */
package retrofit;

/**
 * 调试打印类
 */
public class LogUtils {

    private static boolean DEBUG = true;

    public static void openLog() {
        DEBUG = true;
    }

    public static void closeLog() {
        DEBUG = false;
    }

    public static void SystemPrint(String log) {
        if (DEBUG)
            System.out.println(log);
    }
}
