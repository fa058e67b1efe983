/*
 * Implements the FileCacheListener callbacks in Java by forwarding each one, with its arguments
 * unchanged, to a native method that the Mono runtime binds to managed code. The static block
 * registers those natives when the class is first loaded. The constructor then activates a managed
 * counterpart for each direct instance. The reference list keeps objects passed to it reachable
 * through this instance until it is cleared.
 */
package mono.com.obvefen.core;

public class FileCacheListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.obvefen.core.FileCacheListener
{
	public static final String __md_methods;
	// Registers the native callbacks with the Mono runtime
	static {
		// Each newline-ended entry gives the native method name, its JNI signature, the handler
		// getter, and then the invoker type with its assembly. The trailing empty string only
		// closes the concatenation.
		__md_methods = 
			"n_onAchievementsReady:(Lcom/obvefen/core/FileCache;)V:GetOnAchievementsReady_Lcom_obvefen_core_FileCache_Handler:Com.Obvefen.Core.IFileCacheListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onFileCacheStartedDownload:(Lcom/obvefen/core/FileCache;Ljava/lang/String;)V:GetOnFileCacheStartedDownload_Lcom_obvefen_core_FileCache_Ljava_lang_String_Handler:Com.Obvefen.Core.IFileCacheListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"n_onFileCacheUpdated:(Lcom/obvefen/core/FileCache;)V:GetOnFileCacheUpdated_Lcom_obvefen_core_FileCache_Handler:Com.Obvefen.Core.IFileCacheListenerInvoker, ObveFen.SDK.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Obvefen.Core.IFileCacheListenerImplementor, ObveFen.SDK.Android.Bindings", FileCacheListenerImplementor.class, __md_methods);
	}
	

	public FileCacheListenerImplementor ()
	{
		super ();
		// Comparing the exact class means that an instance of a subclass skips this activation
		// step.
		if (this.getClass () == FileCacheListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Obvefen.Core.IFileCacheListenerImplementor, ObveFen.SDK.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	


	public void onAchievementsReady (com.obvefen.core.FileCache cache)
	{
		n_onAchievementsReady (cache);
	}

	private native void n_onAchievementsReady (com.obvefen.core.FileCache cache);


	public void onFileCacheStartedDownload (com.obvefen.core.FileCache cache, java.lang.String value)
	{
		n_onFileCacheStartedDownload (cache, value);
	}

	private native void n_onFileCacheStartedDownload (com.obvefen.core.FileCache cache, java.lang.String value);


	public void onFileCacheUpdated (com.obvefen.core.FileCache cache)
	{
		n_onFileCacheUpdated (cache);
	}

	private native void n_onFileCacheUpdated (com.obvefen.core.FileCache cache);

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
