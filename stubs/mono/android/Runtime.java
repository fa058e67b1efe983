// Stand-in for Xamarin.Android's Mono runtime (the host that loads the app's C# code; not rebuilt):
// it keeps each peer's registration; binding the native n_* methods is the real host's work.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {

    private static final Map<Class<?>, String> registered = new ConcurrentHashMap<>();

    public static void register(String managedType, Class<?> javaType, String methods) {
        registered.put(javaType, managedType);
    }
}
