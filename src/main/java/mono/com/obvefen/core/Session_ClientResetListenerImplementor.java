/*
 * Forwards the Session.ClientResetListener callback, which takes no arguments, to a native method.
 * The Mono runtime registers that method when the class loads, and the constructor activates a
 * managed counterpart for direct instances.
 */
package mono.com.obvefen.core;

public class Session_ClientResetListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.obvefen.core.Session.ClientResetListener
{
	public static final String __md_methods;
	// Registers the native callbacks with the Mono runtime
	static {
		__md_methods = 
			"n_onClientReset:()V:GetOnClientResetHandler:Com.Obvefen.Core.Session/IClientResetListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Obvefen.Core.Session+IClientResetListenerImplementor, ObveFen.SDK.Android.Bindings", Session_ClientResetListenerImplementor.class, __md_methods);
	}
	

	public Session_ClientResetListenerImplementor ()
	{
		super ();
		// The exact-class test keeps instances of subclasses from being activated here.
		if (this.getClass () == Session_ClientResetListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Obvefen.Core.Session+IClientResetListenerImplementor, ObveFen.SDK.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	


	public void onClientReset ()
	{
		n_onClientReset ();
	}

	private native void n_onClientReset ();

	/**
	 * Stays null until the first reference is added. Clearing before then does nothing, because of
	 * the null check in monodroidClearReferences.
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
