/*
 * Bridges the IRequestQueueListener interface to managed code: each Java method forwards its
 * arguments to a native counterpart that the Mono runtime binds when the class loads. Four
 * callbacks report queue events, and these return nothing: network-state or send-state
 * transitions, a request sent, and a reply received. The two should methods return the boolean
 * from the native side, so the managed implementation supplies the answer on whether to reconnect
 * or to retry. The constructor activates a managed counterpart for direct instances, and the
 * reference list keeps added objects reachable until it is cleared.
 */
package mono.com.obvefen.net;

public class IRequestQueueListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.obvefen.net.IRequestQueueListener
{
	public static final String __md_methods;
	// Registers the native callbacks with the Mono runtime
	static {
		// The signatures write inner types with a dollar sign, as in
		// RequestQueue$RequestQueueNetworkState, and end in Z where the method returns boolean.
		// The handler names repeat the argument types, joined with underscores.
		__md_methods = 
			"n_onQueueTransitionedToNetworkState:(Lcom/obvefen/net/RequestQueue;Lcom/obvefen/net/RequestQueue$RequestQueueNetworkState;)V:GetOnQueueTransitionedToNetworkState_Lcom_obvefen_net_RequestQueue_Lcom_obvefen_net_RequestQueue_RequestQueueNetworkState_Handler:Com.Obvefen.Net.IRequestQueueListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onQueueTransitionedToQueueState:(Lcom/obvefen/net/RequestQueue;Lcom/obvefen/net/RequestQueue$RequestQueueSendState;)V:GetOnQueueTransitionedToQueueState_Lcom_obvefen_net_RequestQueue_Lcom_obvefen_net_RequestQueue_RequestQueueSendState_Handler:Com.Obvefen.Net.IRequestQueueListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onRequestQueueReplyReceived:(Lcom/obvefen/net/RequestQueue;Lcom/obvefen/net/ObveFenRequest;)V:GetOnRequestQueueReplyReceived_Lcom_obvefen_net_RequestQueue_Lcom_obvefen_net_ObveFenRequest_Handler:Com.Obvefen.Net.IRequestQueueListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onRequestQueueRequestSent:(Lcom/obvefen/net/RequestQueue;Lcom/obvefen/net/ObveFenRequest;)V:GetOnRequestQueueRequestSent_Lcom_obvefen_net_RequestQueue_Lcom_obvefen_net_ObveFenRequest_Handler:Com.Obvefen.Net.IRequestQueueListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_shouldAttemptReconnect:(Lcom/obvefen/net/RequestQueue;)Z:GetShouldAttemptReconnect_Lcom_obvefen_net_RequestQueue_Handler:Com.Obvefen.Net.IRequestQueueListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_shouldRetryRequest:(Lcom/obvefen/net/RequestQueue;Lcom/obvefen/net/ObveFenRequest;)Z:GetShouldRetryRequest_Lcom_obvefen_net_RequestQueue_Lcom_obvefen_net_ObveFenRequest_Handler:Com.Obvefen.Net.IRequestQueueListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Obvefen.Net.IRequestQueueListenerImplementor, ObveFen.SDK.Android.Bindings", IRequestQueueListenerImplementor.class, __md_methods);
	}
	

	public IRequestQueueListenerImplementor ()
	{
		super ();
		// Instances of subclasses skip this, because only an exact class match triggers activation
		// here.
		if (this.getClass () == IRequestQueueListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Obvefen.Net.IRequestQueueListenerImplementor, ObveFen.SDK.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	


	/**
	 * Network-state and send-state changes arrive through separate methods, and each passes the
	 * queue together with a state enum value.
	 */
	public void onQueueTransitionedToNetworkState (com.obvefen.net.RequestQueue queue, com.obvefen.net.RequestQueue.RequestQueueNetworkState state)
	{
		n_onQueueTransitionedToNetworkState (queue, state);
	}

	private native void n_onQueueTransitionedToNetworkState (com.obvefen.net.RequestQueue queue, com.obvefen.net.RequestQueue.RequestQueueNetworkState state);


	public void onQueueTransitionedToQueueState (com.obvefen.net.RequestQueue queue, com.obvefen.net.RequestQueue.RequestQueueSendState state)
	{
		n_onQueueTransitionedToQueueState (queue, state);
	}

	private native void n_onQueueTransitionedToQueueState (com.obvefen.net.RequestQueue queue, com.obvefen.net.RequestQueue.RequestQueueSendState state);


	public void onRequestQueueReplyReceived (com.obvefen.net.RequestQueue queue, com.obvefen.net.ObveFenRequest request)
	{
		n_onRequestQueueReplyReceived (queue, request);
	}

	private native void n_onRequestQueueReplyReceived (com.obvefen.net.RequestQueue queue, com.obvefen.net.ObveFenRequest request);


	public void onRequestQueueRequestSent (com.obvefen.net.RequestQueue queue, com.obvefen.net.ObveFenRequest request)
	{
		n_onRequestQueueRequestSent (queue, request);
	}

	private native void n_onRequestQueueRequestSent (com.obvefen.net.RequestQueue queue, com.obvefen.net.ObveFenRequest request);


	/**
	 * Returns whatever the native implementation answers, and the Java side supplies no default.
	 */
	public boolean shouldAttemptReconnect (com.obvefen.net.RequestQueue queue)
	{
		return n_shouldAttemptReconnect (queue);
	}

	private native boolean n_shouldAttemptReconnect (com.obvefen.net.RequestQueue queue);


	/**
	 * Receives both the queue and the request, so the native side can decide on a retry for each
	 * request separately.
	 */
	public boolean shouldRetryRequest (com.obvefen.net.RequestQueue queue, com.obvefen.net.ObveFenRequest request)
	{
		return n_shouldRetryRequest (queue, request);
	}

	private native boolean n_shouldRetryRequest (com.obvefen.net.RequestQueue queue, com.obvefen.net.ObveFenRequest request);

	private java.util.ArrayList refList;
	/**
	 * Creates the list lazily on the first call, and later calls append to it, keeping any
	 * duplicates.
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
