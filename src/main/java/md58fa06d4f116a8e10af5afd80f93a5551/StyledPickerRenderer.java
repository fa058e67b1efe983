/*
 * Java-side peer of a managed picker renderer. The static block registers the class with the Mono
 * runtime under its managed type name. Each constructor first passes its arguments to the Java
 * base class, then asks the runtime to build the matching managed instance. No methods are listed
 * for native dispatch, so all behaviour comes from the base class. The reference list keeps Java
 * objects reachable on behalf of the managed side until it is cleared.
 */
package md58fa06d4f116a8e10af5afd80f93a5551;


public class StyledPickerRenderer
	extends md51558244f76c53b6aeda52c8a337f2c37.PickerRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Empty because this class sends no overridden methods to managed code.
		__md_methods = 
			"";
		mono.android.Runtime.register ("LoyalTree.Droid.StyledPickerRenderer, LoyalTree.Droid", StyledPickerRenderer.class, __md_methods);
	}


	public StyledPickerRenderer (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		// Activation runs only when the object is exactly this class, so a subclass instance is
		// not activated as this type.
		if (getClass () == StyledPickerRenderer.class)
			mono.android.TypeManager.Activate ("LoyalTree.Droid.StyledPickerRenderer, LoyalTree.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}


	public StyledPickerRenderer (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		if (getClass () == StyledPickerRenderer.class)
			mono.android.TypeManager.Activate ("LoyalTree.Droid.StyledPickerRenderer, LoyalTree.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}


	public StyledPickerRenderer (android.content.Context p0)
	{
		super (p0);
		if (getClass () == StyledPickerRenderer.class)
			mono.android.TypeManager.Activate ("LoyalTree.Droid.StyledPickerRenderer, LoyalTree.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Created lazily on the first add; holding objects here keeps them reachable for the garbage
	 * collector.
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
		// The null check covers a peer that never had a reference added; clearing keeps the list
		// for later adds.
		if (refList != null)
			refList.clear ();
	}
}
