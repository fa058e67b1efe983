/*
 * Passes authorization-code requests and failures from the SDK's identity manager to managed code.
 * Each of the two interface methods forwards its argument to a native method registered in the
 * static block. The class implements the listener nested in the identity manager and the manager
 * callback interface, and it keeps no state apart from the reference list.
 */
package md5d7f452a14bce6254457978fd8db385cd;


public class AuthCodeListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.obvefen.api.identity.IdentityManager.AuthCodeListener,
		com.obvefen.core.base.BaseManager.CallbackFromManager
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAuthCodeRequested:(Ljava/lang/String;)V:GetOnAuthCodeRequested_Ljava_lang_String_Handler:Com.Obvefen.Api.Identity.IdentityManager/IAuthCodeListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onFailure:(Lcom/obvefen/api/ObveFenError;)V:GetOnFailure_Lcom_obvefen_api_ObveFenError_Handler:Com.Obvefen.Core.Base.BaseManager/ICallbackFromManagerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("ObveFen.SDK.Identity.AuthCodeListener, ObveFen.SDK", AuthCodeListener.class, __md_methods);
	}


	public AuthCodeListener ()
	{
		super ();
		// Only an object of exactly this class is activated as this managed type.
		if (getClass () == AuthCodeListener.class)
			mono.android.TypeManager.Activate ("ObveFen.SDK.Identity.AuthCodeListener, ObveFen.SDK", "", this, new java.lang.Object[] {  });
	}


	public void onAuthCodeRequested (java.lang.String p0)
	{
		// The string argument is forwarded as is, with no null or empty check.
		n_onAuthCodeRequested (p0);
	}

	private native void n_onAuthCodeRequested (java.lang.String p0);


	public void onFailure (com.obvefen.api.ObveFenError p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (com.obvefen.api.ObveFenError p0);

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
