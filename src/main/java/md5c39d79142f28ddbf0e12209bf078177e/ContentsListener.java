/*
 * Delivers content results from the SDK to a managed listener. The SDK calls the three interface
 * methods, and each forwards its arguments unchanged to a native method that the static block
 * binds to a managed handler. Because the class also implements the manager callback interface,
 * the same object can receive failures. Its only field is the runtime's reference list.
 */
package md5c39d79142f28ddbf0e12209bf078177e;


public class ContentsListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.obvefen.api.content.ContentsListener,
		com.obvefen.core.base.BaseManager.CallbackFromManager
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onContentsFetched:(Ljava/util/List;Ljava/lang/String;)V:GetOnContentsFetched_Ljava_util_List_Ljava_lang_String_Handler:Com.Obvefen.Api.Content.IContentsListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onFailure:(Lcom/obvefen/api/ObveFenError;)V:GetOnFailure_Lcom_obvefen_api_ObveFenError_Handler:Com.Obvefen.Api.Content.IContentsListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onSingleContentFetched:(Lcom/obvefen/api/content/data/Content;)V:GetOnSingleContentFetched_Lcom_obvefen_api_content_data_Content_Handler:Com.Obvefen.Api.Content.IContentsListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("ObveFen.SDK.Contents.ContentsListener, ObveFen.SDK", ContentsListener.class, __md_methods);
	}


	public ContentsListener ()
	{
		super ();
		// The exact-class check keeps subclasses from being activated as this managed type.
		if (getClass () == ContentsListener.class)
			mono.android.TypeManager.Activate ("ObveFen.SDK.Contents.ContentsListener, ObveFen.SDK", "", this, new java.lang.Object[] {  });
	}


	public void onContentsFetched (java.util.List p0, java.lang.String p1)
	{
		// The list and the string are passed together in one call, so the managed handler receives
		// both values at the same time.
		n_onContentsFetched (p0, p1);
	}

	private native void n_onContentsFetched (java.util.List p0, java.lang.String p1);


	public void onFailure (com.obvefen.api.ObveFenError p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (com.obvefen.api.ObveFenError p0);


	public void onSingleContentFetched (com.obvefen.api.content.data.Content p0)
	{
		// Single-item result, with a separate handler from the list result.
		n_onSingleContentFetched (p0);
	}

	private native void n_onSingleContentFetched (com.obvefen.api.content.data.Content p0);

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
