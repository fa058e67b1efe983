// Stand-in for Xamarin.Android's Mono runtime (the host that loads the app's C# code; not rebuilt):
// there is no managed side here, so activating a peer's managed counterpart does nothing.
package mono.android;

public class TypeManager {

    public static void Activate(String managedType, String signature, Object instance, Object[] parameters) {
    }
}
