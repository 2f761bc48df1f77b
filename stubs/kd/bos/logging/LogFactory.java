/* Stand-in for the host platform: errors go to standard error. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return Throwable::printStackTrace;
    }
}
