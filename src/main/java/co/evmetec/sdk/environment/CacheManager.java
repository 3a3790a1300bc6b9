/*
 * Stores Gson-serialized objects as files in a private cache directory and keeps a validity time
 * in SharedPreferences for each file name; an entry counts as cached only when both exist. save
 * writes the file and then the time, and isCached checks both. load and loadAsync read entries
 * back through isCached; loadAsync does so on AsyncTask's thread pool and reports through
 * Callback. One instance per process holds the Gson, preferences and directory that all these
 * paths share.
 */
package co.evmetec.sdk.environment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import co.evmetec.sdk.ui.common.HOCrashManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CacheManager {
    private static final String TAG = "e";
    private Gson gson;
    private String cacheName;
    private SharedPreferences prefs;
    private File cacheDir;
    private static CacheManager instance;

    private CacheManager(Context context, Gson gson) {
        this.gson = gson;
        // A null Gson falls back to a default one, so callers may pass null.
        if (gson == null) {
            this.gson = new Gson();
        }

        cacheName = "evmetec";
        String local = Locale.getDefault().toString();
        Log.d(TAG, "local: " + local);

        prefs = context.getSharedPreferences("HOCacheManager" + cacheName, Context.MODE_PRIVATE);
        context.getSharedPreferences("cacheManagerRavKavObjects" + cacheName, Context.MODE_PRIVATE);
        cacheDir = new File(context.getCacheDir(), cacheName);
        cacheDir.mkdir();
    }

    public static CacheManager getInstance(Context context, Gson gson) {
        // Once the instance exists, the arguments of later calls are ignored.
        if (instance == null) {
            instance = new CacheManager(context, gson);
        }
        return instance;
    }

    public <T> AsyncTask loadAsync(String filename, boolean ignoreValidDate, Class<T> type, Callback<T> callback) {
        // On a miss, onError runs at once on the calling thread and null is returned, so callers
        // must handle a null task.
        if (isCached(filename, ignoreValidDate)) {
            AsyncTask task = new LoadTask<>(type, filename, callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return task;
        } else {
            RuntimeException e = new RuntimeException("not in cache");
            callback.onError(e);
            return null;
        }
    }

    public class LoadTask<T> extends AsyncTask<Void, Void, Object> {
        Callback<T> callback;
        private Class<T> type;
        private File file;

        public LoadTask(Class<T> tClass, String fileName, Callback<T> callback) {
            this.callback = callback;
            file = new File(cacheDir, fileName);
            type = tClass;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return gson.fromJson(new FileReader(file), type);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                return e;
            }
            // A read failure yields null, which onPostExecute passes to onSuccess rather than
            // onError. A parse failure goes to onError.
            return null;
        }

        @Override
        protected void onCancelled(Object o) {
            super.onCancelled(o);
            callback.onCanceled();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // doInBackground returns the parsed object, a JsonSyntaxException or null, so a
            // Throwable here marks a parse failure.
            if (o instanceof Throwable) {
                callback.onError((Throwable) o);
            } else {
                callback.onSuccess((T) o);
            }
        }
    }

    public interface Callback<T> {
        void onSuccess(T t);

        void onError(Throwable t);

        void onCanceled();
    }

    public PayBoxDetails getPayBoxDetails() {
        String local = Locale.getDefault().toString();
        Log.d(TAG, "local getPayBoxDetails: " + local);

        Type payBoxDetailsType = new TypeToken<PayBoxDetails>() {
        }.getType();

        String detailsString = prefs.getString("payBoxDetails", null);
        PayBoxDetails payboxDetails = gson.fromJson(detailsString, payBoxDetailsType);

        return payboxDetails;
    }

    public <T> T load(String filename, boolean ignoreValidDate, Class<T> type) {
        // Works like loadAsync but synchronously. It returns null both when the entry is not
        // cached and after a logged read or parse failure, so null alone does not tell the two
        // apart.
        if (isCached(filename, ignoreValidDate)) {
            File file = new File(cacheDir, filename);
            try {
                return gson.fromJson(new FileReader(file), type);
            } catch (JsonSyntaxException | UnsupportedOperationException | IOException e) {
                e.printStackTrace();
                HOCrashManager.getInstance().logException(e);
                return null;
            }

        } else {
            return null;
        }
    }

    public void clear2(Context context) {
        // Clearing every validity time makes isCached false for all names, whether or not the
        // files remain.
        prefs.edit().clear().apply();
        cacheDir = new File(context.getCacheDir(), cacheName);
        cacheDir.delete();
    }

    public synchronized <T> void save(String filename, Date validDate, T t) throws IOException {
        // The time is removed first, so a concurrent isCached reports a miss while the file is
        // rewritten, and if writing throws the entry stays uncached.
        prefs.edit().remove(filename).apply();
        final File file = new File(cacheDir, filename);
        if (file.exists() && !file.delete()) {
            throw new IOException("fail to delete old file");
        }
        final FileWriter writer = new FileWriter(file);
        gson.toJson(t, writer);
        writer.close();
        // The time is stored last, so an entry becomes visible only after its file is complete. A
        // validDate at epoch 0 is stored as 0, which isCached reads as absent; a null validDate
        // throws after the file is written.
        prefs.edit().putLong(filename, validDate.getTime()).apply();
    }

    public boolean isCached(String filename, boolean ignoreValidDate) {
        long dateLong = prefs.getLong(filename, 0);
        boolean exist = dateLong != 0;
        Date date = new Date(dateLong);
        // expired is true while the stored time still lies in the future. Example: with validDate
        // one hour ahead the entry is cached for that hour. After that it counts only with
        // ignoreValidDate, which still needs the stored time and a non-empty file.
        boolean expired = date.after(Calendar.getInstance().getTime());
        File file = new File(cacheDir, filename);
        boolean fileExists = file.exists() && file.length() > 0;
        return (expired || ignoreValidDate) && fileExists && exist;
    }

}
