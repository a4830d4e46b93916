/*
 * A song row in the music list whose icon shows whether it is playing and whose text colour shows
 * whether it is loaded. MusicAdapter toggles isPlaying directly and asks for the view again to
 * display it.
 */
package de.quataro.lattoflex.lattoflex.music;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.quataro.lattoflex.lattoflex.R;

public class MusicListItem implements MusicInterface {

    private static final String LOG_TAG = MusicListItem.class.getName();
    private final String title;
    /**
     * Public so MusicAdapter can flip it; read on every getView call.
     */
    public boolean isPlaying = false;
    private boolean isLoaded = false;

    public MusicListItem(String title,boolean isPlaying,boolean isLoaded) {
        this.title = title;
        this.isPlaying = isPlaying;
        this.isLoaded  = isLoaded;
    }

    @Override
    public int getViewType() {
        return MusicAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        View view;

        // Title, icon and colour are all set on every call, so a recycled row keeps nothing from
        // its earlier song.
        if (convertView == null) {
            view = inflater.inflate(R.layout.music_listview_item, null);

        } else {
            view = convertView;
        }
        TextView titleTv = (TextView) view.findViewById(R.id.songTitle);
        titleTv.setText(this.title);

        ImageView iv = (ImageView) view.findViewById(R.id.songIcon);
        if(this.isPlaying) {
            iv.setImageResource(R.drawable.play_klein);
        } else {
            iv.setImageResource(R.drawable.ic_action_play);
        }

        // loaded = black , not loaded = gray
        if(this.isLoaded) {
            // This check runs after the playing/idle icon is chosen, so the unloaded branch sets
            // the icon again and overrides that choice.
            titleTv.setTextColor(0xFF000000);
        } else {
            titleTv.setTextColor(0xFF888888);
            iv.setImageResource(0xFFFFFFFF);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
