/*
 * Carries inbox events from the SDK to a managed listener. The SDK calls the four interface
 * methods on this object, and each one forwards its arguments unchanged to a native method. The
 * static block binds each native method to a managed handler. Because the class implements both
 * the inbox listener and the manager callback interface, one object can receive failures as well
 * as message creation, fetch and state-update events. Apart from the reference list, it holds no
 * state.
 */
package md5b9c7a72f4551989737ac597b5bd8db24;


public class InboxListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.obvefen.api.inbox.InboxListener,
		com.obvefen.core.base.BaseManager.CallbackFromManager
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFailure:(Lcom/obvefen/api/ObveFenError;)V:GetOnFailure_Lcom_obvefen_api_ObveFenError_Handler:Com.Obvefen.Api.Inbox.IInboxListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onInboxMessageCreated:(Lcom/obvefen/api/inbox/data/InboxMessage;)V:GetOnInboxMessageCreated_Lcom_obvefen_api_inbox_data_InboxMessage_Handler:Com.Obvefen.Api.Inbox.IInboxListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onInboxMessagesFetched:(Ljava/util/List;)V:GetOnInboxMessagesFetched_Ljava_util_List_Handler:Com.Obvefen.Api.Inbox.IInboxListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onInboxMessagesStateUpdated:(Ljava/util/List;)V:GetOnInboxMessagesStateUpdated_Ljava_util_List_Handler:Com.Obvefen.Api.Inbox.IInboxListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("ObveFen.SDK.Inbox.InboxListener, ObveFen.SDK", InboxListener.class, __md_methods);
	}


	public InboxListener ()
	{
		super ();
		// Only an object of exactly this class is activated, so subclasses activate their own
		// managed type.
		if (getClass () == InboxListener.class)
			mono.android.TypeManager.Activate ("ObveFen.SDK.Inbox.InboxListener, ObveFen.SDK", "", this, new java.lang.Object[] {  });
	}


	public void onFailure (com.obvefen.api.ObveFenError p0)
	{
		// A failure reported through either implemented interface reaches this single handler.
		n_onFailure (p0);
	}

	private native void n_onFailure (com.obvefen.api.ObveFenError p0);


	public void onInboxMessageCreated (com.obvefen.api.inbox.data.InboxMessage p0)
	{
		n_onInboxMessageCreated (p0);
	}

	private native void n_onInboxMessageCreated (com.obvefen.api.inbox.data.InboxMessage p0);


	public void onInboxMessagesFetched (java.util.List p0)
	{
		// The list argument is an untyped java.util.List and is forwarded without any check on its
		// elements.
		n_onInboxMessagesFetched (p0);
	}

	private native void n_onInboxMessagesFetched (java.util.List p0);


	public void onInboxMessagesStateUpdated (java.util.List p0)
	{
		// Uses the same list-forwarding path as the fetch callback but is bound to a separate
		// managed handler.
		n_onInboxMessagesStateUpdated (p0);
	}

	private native void n_onInboxMessagesStateUpdated (java.util.List p0);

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
