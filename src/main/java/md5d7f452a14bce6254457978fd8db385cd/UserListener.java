/*
 * Forwards user updates and failures from the SDK to a managed listener. onUserUpdated receives
 * the user together with a Set. Each interface method passes its arguments unchanged to a native
 * method that the static block binds to a managed handler. The class also implements the manager
 * callback interface, and its only field is the reference list.
 */
package md5d7f452a14bce6254457978fd8db385cd;


public class UserListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.obvefen.api.identity.UserListener,
		com.obvefen.core.base.BaseManager.CallbackFromManager
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFailure:(Lcom/obvefen/api/ObveFenError;)V:GetOnFailure_Lcom_obvefen_api_ObveFenError_Handler:Com.Obvefen.Api.Identity.IUserListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onUserUpdated:(Lcom/obvefen/api/identity/data/SMPUser;Ljava/util/Set;)V:GetOnUserUpdated_Lcom_obvefen_api_identity_data_SMPUser_Ljava_util_Set_Handler:Com.Obvefen.Api.Identity.IUserListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("ObveFen.SDK.Identity.UserListener, ObveFen.SDK", UserListener.class, __md_methods);
	}


	public UserListener ()
	{
		super ();
		if (getClass () == UserListener.class)
			mono.android.TypeManager.Activate ("ObveFen.SDK.Identity.UserListener, ObveFen.SDK", "", this, new java.lang.Object[] {  });
	}


	public void onFailure (com.obvefen.api.ObveFenError p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (com.obvefen.api.ObveFenError p0);


	public void onUserUpdated (com.obvefen.api.identity.data.SMPUser p0, java.util.Set p1)
	{
		// The user and the Set arrive in one call, so the managed handler receives them together.
		n_onUserUpdated (p0, p1);
	}

	private native void n_onUserUpdated (com.obvefen.api.identity.data.SMPUser p0, java.util.Set p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it for later adds.
		if (refList != null)
			refList.clear ();
	}
}
