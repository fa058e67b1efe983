/*
 * Relays the two UserImpl.OptOutListener outcomes, opt-in failure and opt-in success, to separate
 * native methods that are registered with the Mono runtime at class load. Each Java method takes
 * no arguments and only calls its native counterpart, so any handling happens on the managed side.
 */
package mono.com.obvefen.core;

public class UserImpl_OptOutListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.obvefen.core.UserImpl.OptOutListener
{
	public static final String __md_methods;
	// Registers the native callbacks with the Mono runtime
	static {
		// There is one entry for each native method, and the names here must match the native
		// declarations below.
		__md_methods = 
			"n_onOptInFailed:()V:GetOnOptInFailedHandler:Com.Obvefen.Core.UserImpl/IOptOutListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onOptInSucceeded:()V:GetOnOptInSucceededHandler:Com.Obvefen.Core.UserImpl/IOptOutListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Obvefen.Core.UserImpl+IOptOutListenerImplementor, ObveFen.SDK.Android.Bindings", UserImpl_OptOutListenerImplementor.class, __md_methods);
	}
	

	public UserImpl_OptOutListenerImplementor ()
	{
		super ();
		if (this.getClass () == UserImpl_OptOutListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Obvefen.Core.UserImpl+IOptOutListenerImplementor, ObveFen.SDK.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	


	public void onOptInFailed ()
	{
		n_onOptInFailed ();
	}

	private native void n_onOptInFailed ();


	public void onOptInSucceeded ()
	{
		n_onOptInSucceeded ();
	}

	private native void n_onOptInSucceeded ();

	/**
	 * Created lazily on the first monodroidAddReference call, and emptied but not discarded by
	 * monodroidClearReferences.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
