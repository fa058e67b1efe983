/*
 * Forwards identity events to a managed listener. The SDK calls onAuthStateUpdated with a value of
 * the identity manager's nested AuthState type, or onFailure with an error. Each call goes
 * straight to a native method that the static block binds to a managed handler. The class also
 * implements the manager callback interface, and it holds only the runtime's reference list.
 */
package md5d7f452a14bce6254457978fd8db385cd;


public class IdentityListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.obvefen.api.identity.IdentityListener,
		com.obvefen.core.base.BaseManager.CallbackFromManager
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAuthStateUpdated:(Lcom/obvefen/api/identity/IdentityManager$AuthState;)V:GetOnAuthStateUpdated_Lcom_obvefen_api_identity_IdentityManager_AuthState_Handler:Com.Obvefen.Api.Identity.IIdentityListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onFailure:(Lcom/obvefen/api/ObveFenError;)V:GetOnFailure_Lcom_obvefen_api_ObveFenError_Handler:Com.Obvefen.Api.Identity.IIdentityListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("ObveFen.SDK.Identity.IdentityListener, ObveFen.SDK", IdentityListener.class, __md_methods);
	}


	public IdentityListener ()
	{
		super ();
		if (getClass () == IdentityListener.class)
			mono.android.TypeManager.Activate ("ObveFen.SDK.Identity.IdentityListener, ObveFen.SDK", "", this, new java.lang.Object[] {  });
	}


	public void onAuthStateUpdated (com.obvefen.api.identity.IdentityManager.AuthState p0)
	{
		// Every auth-state change goes through this one method, whatever the state value is.
		n_onAuthStateUpdated (p0);
	}

	private native void n_onAuthStateUpdated (com.obvefen.api.identity.IdentityManager.AuthState p0);


	public void onFailure (com.obvefen.api.ObveFenError p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (com.obvefen.api.ObveFenError p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Allocated on the first add, so a listener that never gains a reference costs no list.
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
