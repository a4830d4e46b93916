/*
 * Stores server data from JSON arrays in the ActiveAndroid tables and reads it back for the
 * screens. Each set method builds one model per entry and saves all of them in a single
 * transaction, which is committed only when every entry parsed and saved. Albums have no rows of
 * their own: each song row carries its album's cdIndex and title, and the song queries select and
 * order by these columns.
 */
package de.quataro.lattoflex.lattoflex.data;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.quataro.lattoflex.lattoflex.data.model.FunctionsItem;
import de.quataro.lattoflex.lattoflex.data.model.MusicItem;
import de.quataro.lattoflex.lattoflex.data.model.SleepTipItem;
import de.quataro.lattoflex.lattoflex.data.model.UpdateItem;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalStorage {

    private static final String LOG_TAG = "package de.quataro.lattoflex.lattoflex.data.InternalStorage";

    /**
     * Each album entry needs a "title" and a "songs" array of objects with uid, title, sorting and
     * link. Nothing is deleted first, and the uid column ignores a conflicting insert, so a stored
     * song keeps its old values, including its download location.
     */
    public static void setMusic(JSONArray jarr){
        Log.d(LOG_TAG, "Setting music in database.");
        if (jarr != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (int ii = 0; ii < jarr.length(); ii++) {
                    JSONObject item = jarr.getJSONObject(ii);
                    JSONArray arr = item.getJSONArray("songs");
                    for (int jj = 0; jj < arr.length(); jj++) {
                        JSONObject song = arr.getJSONObject(jj);
                        MusicItem music = new MusicItem();
                        music.cdTitle   = item.getString("title");
                        // The album's position in the JSON array, counted from 0, is the only
                        // album key stored for a song.
                        music.cdIndex   = ii;
                        music.uid       = song.getInt("uid");
                        music.title     = song.getString("title");
                        music.sorting   = song.getInt("sorting");
                        music.link      = song.getString("link");
                        music.save();
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while saving data into db: " + e.getMessage());
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        else {
            Log.w(LOG_TAG, "No music was retrieved");
        }
    }

    public static void setAppFunctions(JSONArray jarr){
        Log.d(LOG_TAG, "Setting App Functions in database.");
        if (jarr != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (int ii = 0; ii < jarr.length(); ii++) {
                    JSONObject entry = jarr.getJSONObject(ii);
                    FunctionsItem function = new FunctionsItem();
                    function.title = entry.getString("title");
                    function.uid   = entry.getInt("uid");
                    function.sorting = entry.getInt("sorting");
                    function.text = entry.getString("text");
                    function.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while saving data into db: " + e.getMessage());
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        else {
            Log.w(LOG_TAG, "No app function was retrieved");
        }
    }

    public static  List<FunctionsItem> getAppFunctionsItems(){
        return new Select().from(FunctionsItem.class).execute();
    }

    public static void deleteAppFunctions(){
        new Delete().from(FunctionsItem.class).execute();
    }

    public static void setTips(JSONArray jarr){
        Log.d(LOG_TAG, "Setting SleepTips in database.");
        if (jarr != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (int ii = 0; ii < jarr.length(); ii++) {
                    JSONObject entry = jarr.getJSONObject(ii);
                    SleepTipItem tip = new SleepTipItem();
                    tip.title = entry.getString("title");
                    tip.uid   = entry.getInt("uid");
                    tip.sorting = entry.getInt("sorting");
                    tip.bodytext = entry.getString("bodytext");
                    // SleepTipItem's uid column replaces a conflicting row, so a tip that is sent
                    // again overwrites the stored one. crdate is not set here and stays 0.
                    tip.image = entry.getString("image");
                    tip.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while saving data into db: " + e.getMessage());
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        else {
            Log.w(LOG_TAG, "No sleep tips was retrieved");
        }
    }

    public static void deleteTips(){
        new Delete().from(SleepTipItem.class).execute();
    }

    public static  List<SleepTipItem> getTipsItems(){
        return new Select().from(SleepTipItem.class).orderBy("sorting").execute();
    }

    public static void saveSongDownloadLocation(final String path, MusicItem mi) {
        ActiveAndroid.beginTransaction();
        mi.downloadLocation = path;
        mi.save();
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    public static MusicItem getMusicItem(int uid){
        // executeSingle returns the first matching row, or null if no song has this uid.
        return new Select().from(MusicItem.class).where("uid = ?", uid).executeSingle();
    }

    public static List<MusicItem> getMusicItems(){
        return new Select().from(MusicItem.class).execute();
    }

    public static MusicItem getMusicItem(int albumIndex, int childPosition){
        List<MusicItem> items = new Select().from(MusicItem.class)
                .where("cdIndex = ?", albumIndex)
                .orderBy("sorting")
                .execute();
        // childPosition indexes the album's songs ordered by sorting, the same order
        // getMusicItemPositionInAlbum counts in. An index outside the list throws
        // IndexOutOfBoundsException.
        return items.get(childPosition);
    }

    public static int getMusicItemPositionInAlbum(MusicItem item) {
        int res = -1;
        List<MusicItem> items = new Select().from(MusicItem.class)
                .where("cdIndex = ?", item.cdIndex)
                .orderBy("sorting")
                .execute();
        for (int i = 0; i < items.size(); i++) {
            // The loop does not stop at a match, but uid is unique, so at most one row matches.
            // The result stays -1 if the album holds no song with this uid.
            if (items.get(i).uid == item.uid) { res = i; }
        }
        return res;
    }

    public static List<MusicItem> getMusicItems(int albumIndex){
        // There is no orderBy here, so positions in this list need not match those used by
        // getMusicItem(albumIndex, childPosition).
        return new Select().from(MusicItem.class).where("cdIndex = ?", albumIndex).execute();
    }

    public static List<MusicItem> getMusicItemsForDownload(int albumIndex){
        // A song counts as not downloaded when downloadLocation is NULL or empty, and new
        // MusicItem objects start with an empty string.
        return new Select().from(MusicItem.class)
                            .where("cdIndex = ? AND (downloadLocation IS NULL OR downloadLocation = '')", albumIndex)
                            .execute();
    }

    public static int getAlbumCount(){
        List<MusicItem> mi = new Select().from(MusicItem.class).execute();
        int count   = 0;
        int lastCdIndex = -1;
        for(int ii=0; ii < mi.size(); ii++){
            // Rows arrive in query order with no orderBy, and an album is counted only when
            // cdIndex rises above the last counted one: values 0,0,1,1,2 give 3.
            if(lastCdIndex < mi.get(ii).cdIndex){
                count++; 
                lastCdIndex = mi.get(ii).cdIndex;
            }
        }
        return count;
    }

    public static void setLastUpdate(Date date, String type){
        // type is unique with REPLACE, so each type keeps one row holding the last date saved, in
        // epoch milliseconds from Date.getTime.
        UpdateItem item     = new UpdateItem();
        item.type           = type;
        item.timestamp      = date.getTime();
        item.save();
    }

}
