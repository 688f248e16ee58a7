/*
 * Callback for a tap on a row button, given the tapped view and the row's position.
 */
package mobi.melvanor.openinwhatsapp;

import android.content.Context;
import android.view.View;

public interface ItemClickListener{
    void onItemClick(Context context, View view, int position);
}
