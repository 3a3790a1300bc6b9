package co.evmetec.sdk.hravkav;

import android.nfc.Tag;
import android.os.AsyncTask;
import android.support.annotation.Keep;

import com.zenvovel.calypso.RavKavReader;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.ArrayList;

/**
 * Task to read RavKav card
 * Call {@link #execute(Tag...)} to get it started.
 */
@Keep
@Deprecated
public abstract class ReadCardTask extends AsyncTask<Tag, Void, ArrayList<RavKavObject>> {

    /**
     * True only while readCard is running on the background thread.
     */
    private boolean busy;

    @Override
    protected ArrayList<RavKavObject> doInBackground(Tag... tags) {
        ArrayList<RavKavObject> objects;
        busy = true;
        RavKavReader ravKavCard = new RavKavReader();
        try {
            // Only the first tag is read. Executing with no tags throws.
            objects = ravKavCard.readCard(tags[0]);
        } finally {
            // Cleared even if readCard throws, so isBusy cannot stay true.
            busy = false;
        }
        // A failed read yields null rather than the partial objects.
        return ravKavCard.isSuccess() ? objects : null;
    }

    /**
     * @return true if AsyncTask is busy
     */
    public boolean isBusy() {
        // Returns false before the task starts, and again before onReadCardPostExecute runs.
        return busy;
    }

    @Override
    protected void onPostExecute(ArrayList<RavKavObject> ravKavObjects) {
        super.onPostExecute(ravKavObjects);
        onReadCardPostExecute(ravKavObjects);
    }

    /**
     * This method is called after {@link RavKavReader#readCard(Tag)} has completed.
     *
     * @param ravKavObjects The list of RavKav objects RavKavReader extracted from given Tag, or null if the read failed
     */
    protected abstract void onReadCardPostExecute(ArrayList<RavKavObject> ravKavObjects);
}
