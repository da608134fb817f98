// Engine stand-in: the engine's log, which receives jp.obririx.Logger.PrintNative over JNI.
package engine;

import jp.obririx.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Logger.class)
public class ShadowLogger {
    public static int lastPriority = -1;
    public static String lastMessage;

    @Implementation
    public static void PrintNative(int priority, String msg) {
        lastPriority = priority;
        lastMessage = msg;
        System.out.println(priority + " " + msg);
    }
}
