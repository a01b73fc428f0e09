// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable): the served AAR decodes GIFs
// through its own native library, which cannot load on the JVM. This view shows the drawable as a
// plain ImageView does, without animation.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
