// Stand-in for Xamarin.Android's Mono runtime (the host that loads the app's C# code; not rebuilt):
// the interface every generated Java peer implements.
package mono.android;

public interface IGCUserPeer {

    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
