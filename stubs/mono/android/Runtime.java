// Stand-in for Xamarin.Android's Mono runtime (the host that loads the app's C# code; not rebuilt):
// registering a peer's managed type and binding its native n_* methods is the real host's work, so
// registration does nothing here.
package mono.android;

public class Runtime {

    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
