/*
 * Passes IRequestListener notifications for a sent request and for a received reply to native
 * methods that the Mono runtime binds at class load. Each callback hands on the ObveFenRequest it
 * receives without any checks, so a null request reaches the native side as null.
 */
package mono.com.obvefen.net;

public class IRequestListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.obvefen.net.IRequestListener
{
	public static final String __md_methods;
	// Registers the native callbacks with the Mono runtime
	static {
		// Signatures use JNI form: (Lcom/obvefen/net/ObveFenRequest;)V is one ObveFenRequest
		// argument returning void.
		__md_methods = 
			"n_onReplyReceived:(Lcom/obvefen/net/ObveFenRequest;)V:GetOnReplyReceived_Lcom_obvefen_net_ObveFenRequest_Handler:Com.Obvefen.Net.IRequestListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onRequestSent:(Lcom/obvefen/net/ObveFenRequest;)V:GetOnRequestSent_Lcom_obvefen_net_ObveFenRequest_Handler:Com.Obvefen.Net.IRequestListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Obvefen.Net.IRequestListenerImplementor, ObveFen.SDK.Android.Bindings", IRequestListenerImplementor.class, __md_methods);
	}
	

	public IRequestListenerImplementor ()
	{
		super ();
		// Activation runs only when this exact class is instantiated, and an instance of a
		// subclass skips it.
		if (this.getClass () == IRequestListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Obvefen.Net.IRequestListenerImplementor, ObveFen.SDK.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	


	public void onReplyReceived (com.obvefen.net.ObveFenRequest request)
	{
		n_onReplyReceived (request);
	}

	private native void n_onReplyReceived (com.obvefen.net.ObveFenRequest request);


	/**
	 * Like onReplyReceived, this method only delegates, so the order of the sent and received
	 * notifications depends on the caller.
	 */
	public void onRequestSent (com.obvefen.net.ObveFenRequest request)
	{
		n_onRequestSent (request);
	}

	private native void n_onRequestSent (com.obvefen.net.ObveFenRequest request);

	private java.util.ArrayList refList;
	/**
	 * Appends without checking for duplicates or null, so the same object can be held more than
	 * once until the list is cleared.
	 */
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
