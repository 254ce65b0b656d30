/*
 * Single-method callback interface whose implementers receive an Android View through onDismiss.
 */
package app.view.callback;

import android.view.View;

public interface ViewListener {
    void onDismiss(View view);
}
