// Engine stand-in: the engine's log, which receives jp.obririx.Logger.PrintNative over JNI.
package engine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jp.obririx.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Logger.class)
public class ShadowLogger {
    /** Every line the engine got, as "priority message", oldest first. */
    public static final List<String> log = new ArrayList<String>();

    @Implementation
    public static void PrintNative(int priority, String msg) {
        String line = priority + " " + msg;
        synchronized (log) {
            log.add(line);
        }
        System.out.println(line);
    }

    /** Whether a line matches; if so, it and every line before it are taken off the log. */
    public static boolean take(Predicate<String> match) {
        synchronized (log) {
            for (int i = 0; i < log.size(); i++) {
                if (match.test(log.get(i))) {
                    log.subList(0, i + 1).clear();
                    return true;
                }
            }
            return false;
        }
    }
}
