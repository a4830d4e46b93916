/*
 * A group header row that shows the album name and a download icon. Tapping the icon opens a
 * confirmation dialog. Its callback asks InternalStorage for the MusicItems of this header's
 * groupId and passes them to downloadSong, which runs a DownloadTask behind a cancelable progress
 * dialog. When the task reports completion, downloadCompleted forwards it to the delegate supplied
 * at construction.
 */
package de.quataro.lattoflex.lattoflex.music;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.quataro.lattoflex.lattoflex.R;
import de.quataro.lattoflex.lattoflex.data.InternalStorage;
import de.quataro.lattoflex.lattoflex.data.model.MusicItem;
import de.quataro.ui.CustomDialogs;

import java.util.List;

public class MusicHeaderItem implements MusicInterface,DownloadTask.DownloadTaskInterface{

    private static final String LOG_TAG = MusicHeaderItem.class.getName();
    private final String name;
    /**
     * Selects which items InternalStorage returns for download.
     */
    private final int groupId;
    /**
     * Last view bound by getView; the click handlers read this field when they run, not when they
     * are created.
     */
    private View view;
    private MusicHeaderInterface delegate;

    public MusicHeaderItem(String name,int groupId, MusicHeaderInterface delegate) {
        this.name = name;
        this.groupId = groupId;
        this.delegate = delegate;
    }

    @Override
    public int getViewType() {
        return MusicAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        // A recycled convertView is reused as is; text and listener are set again below, so
        // nothing from the previous header remains.
        if (convertView == null) {
            this.view = inflater.inflate(R.layout.music_listview_header, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.headerTitle);

        text.setText(name);
        ImageView download = (ImageView) view.findViewById(R.id.albumDownload);

        // setOnClickListener replaces any earlier listener, so a recycled view now acts for this
        // header only.
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Resources resources  = view.getContext().getResources();
                CustomDialogs dialog = new CustomDialogs(view.getContext());

                dialog.showDialogWithPositiveButton(resources.getString(R.string.download_album_title),
                        resources.getString(R.string.download_album_text),
                        new CustomDialogs.CustomDialogsClickListener() {
                            @Override
                            public void onClick(int click) {
                                Log.d(LOG_TAG, "Click: " + click+" Group ID: "+groupId);
                                // retrieve MusicItems for download
                                List<MusicItem> items = InternalStorage.getMusicItemsForDownload(groupId);
                                Log.d(LOG_TAG, "Number of items: " + items);
                                downloadSong(view, items);
                            }
                        }
                );

            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        return name;
    }


    /**
     * The progress dialog is indeterminate and cancelable and is handed to the task together with
     * the context.
     */
    public void downloadSong(View v, List<MusicItem> musicItems) {

        final ProgressDialog mProgressDialog = new ProgressDialog(v.getContext());
        mProgressDialog.setMessage("A message");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        // execute this when the downloader must be fired
        final DownloadTask downloadTask = new DownloadTask(v.getContext(), mProgressDialog);
        // Set before execute so the completion callback can reach this item.
        downloadTask.delegate = this;
        downloadTask.execute(musicItems);

        // Cancelling the dialog asks the task to stop, with interruption allowed.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    @Override
    public void downloadCompleted() {
        // The delegate from the constructor is called directly, so it must not be null.
        delegate.downloadCompletedHeader();
    }

    public interface MusicHeaderInterface {
        public void downloadCompletedHeader();
    }
}
