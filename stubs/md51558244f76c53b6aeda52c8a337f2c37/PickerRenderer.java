// Stand-in for Xamarin.Forms' Android PickerRenderer (part of the Xamarin host; not rebuilt): a plain
// Android view with the three view constructors the app's renderer calls.
package md51558244f76c53b6aeda52c8a337f2c37;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PickerRenderer extends FrameLayout {

    public PickerRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PickerRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerRenderer(Context context) {
        super(context);
    }
}
