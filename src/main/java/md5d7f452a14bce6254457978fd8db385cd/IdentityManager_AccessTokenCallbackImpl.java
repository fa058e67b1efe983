/*
 * Receives the result of an access-token request and passes it to managed code. The single
 * onResult method forwards a string and an error together to one native handler. Unlike the
 * listener peers, this class does not implement the manager callback interface, so both outcomes
 * arrive through the same call.
 */
package md5d7f452a14bce6254457978fd8db385cd;


public class IdentityManager_AccessTokenCallbackImpl
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.obvefen.api.identity.AccessTokenCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResult:(Ljava/lang/String;Lcom/obvefen/api/ObveFenError;)V:GetOnResult_Ljava_lang_String_Lcom_obvefen_api_ObveFenError_Handler:Com.Obvefen.Api.Identity.IAccessTokenCallbackInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		// The "+" in the managed name marks a type nested inside IdentityManager.
		mono.android.Runtime.register ("ObveFen.SDK.Identity.IdentityManager+AccessTokenCallbackImpl, ObveFen.SDK", IdentityManager_AccessTokenCallbackImpl.class, __md_methods);
	}


	public IdentityManager_AccessTokenCallbackImpl ()
	{
		super ();
		if (getClass () == IdentityManager_AccessTokenCallbackImpl.class)
			mono.android.TypeManager.Activate ("ObveFen.SDK.Identity.IdentityManager+AccessTokenCallbackImpl, ObveFen.SDK", "", this, new java.lang.Object[] {  });
	}


	public void onResult (java.lang.String p0, com.obvefen.api.ObveFenError p1)
	{
		// Both arguments go in one call; the managed handler decides which of them carries the
		// outcome.
		n_onResult (p0, p1);
	}

	private native void n_onResult (java.lang.String p0, com.obvefen.api.ObveFenError p1);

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
