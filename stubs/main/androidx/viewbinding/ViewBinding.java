/*
 * Stand-in for androidx.viewbinding, which no registry here serves: just what the project's
 * binding classes call.
 */
package androidx.viewbinding;

import android.view.View;

/** A set of typed references to the views of one layout. */
public interface ViewBinding {
    View getRoot();
}
