/*
 * Contract for list rows: view-type ordinal, bound view, title.
 */
package de.quataro.lattoflex.lattoflex.music;

import android.view.LayoutInflater;
import android.view.View;

public interface MusicInterface {

    int getViewType();
    View getView(LayoutInflater inflater, View convertView);
    String getTitle();

}
