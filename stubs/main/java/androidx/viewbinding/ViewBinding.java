// Stand-in for androidx.viewbinding (not served as a plain jar): the interface the bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
