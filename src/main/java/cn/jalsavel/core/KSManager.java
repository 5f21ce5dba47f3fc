/*
 * Sends SDK requests as HTTP GETs on a cached thread pool and delivers the parsed JSON replies
 * through a main-thread Handler, with one instance per application context. Initialised companies
 * are kept in a map keyed by compId, and one of them is current. Every visitor call resolves its
 * company from an explicit compId, or from the current company when compId is null, and fails
 * without a request if that company is not initialised. Batch calls send one request per company
 * and join the answers through batch(). Successful consults are stored in SQLite for the
 * recent-contact query, and lifecycle callbacks track the resumed activity and the open
 * conversation screens.
 */
package cn.jalsavel.core;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.jalsavel.KSData;
import cn.jalsavel.callback.SdkGetAppKeysCallback;
import cn.jalsavel.callback.SdkVipCallback;
import cn.jalsavel.kssdk.activity.KSConversationActivity;
import cn.jalsavel.listener.KsInitListener;
import cn.jalsavel.model.KsEcg;
import cn.jalsavel.model.KsEco;
import cn.jalsavel.model.KsEcv;
import cn.jalsavel.model.ModelCompany;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One per application. Talks to the customer-service server off the main thread and answers on
 * the main thread, where all of its state is read and written.
 */
public class KSManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Replaced whenever getInstance is given a context of another application.
     */
    private static KSManager sInstance;

    private final Context mContext;
    private final String mUrlOutsite;
    private final String mUrlInsite;
    /**
     * The base URL for requests. It starts as the outsite URL; request() reads it once per call,
     * so a switch affects only later calls.
     */
    private String mUrl;
    /**
     * Request work runs here; replies are then posted to mMainHandler.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in the order each compId was first initialised, and bindVipBatch walks it in that
     * order; a repeat init of a compId replaces the value without moving it.
     */
    private final Map<String, KSData> mKsDataMap = new LinkedHashMap<>();
    /**
     * The current company, null until an init succeeds; it is set by each successful initSdk and
     * by setKsDataByCompId.
     */
    private KSData mKsData;
    private final SQLiteOpenHelper mDbHelper;
    /**
     * Null between a pause of the recorded activity and the next resume.
     */
    private Activity mCurrentActivity;
    /** Open conversation screens, each with the compId that was current when it opened. */
    private final Map<Activity, String> mConversations = new LinkedHashMap<>();

    /**
     * Synchronized so that concurrent first calls build one instance; a new instance registers its
     * own lifecycle callbacks.
     */
    public static synchronized KSManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new KSManager(application);
        }
        return sInstance;
    }

    /**
     * Reads ks_url_outsite and ks_url_insite from the application's manifest meta-data.
     * SQLiteOpenHelper opens the database file only on its first read or write.
     */
    private KSManager(Context context) {
        mContext = context;
        Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mUrlOutsite = metaData.getString("ks_url_outsite");
        mUrlInsite = metaData.getString("ks_url_insite");
        mUrl = mUrlOutsite;
        ((Application) context).registerActivityLifecycleCallbacks(this);
        // Version 1 of ks_sdk.db; ks_record gets one row per successful consult, with the time in
        // milliseconds.
        mDbHelper = new SQLiteOpenHelper(context, "ks_sdk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE ks_record (compId TEXT, appKey TEXT, compName TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void setUrlInsite() {
        mUrl = mUrlInsite;
    }

    public void setUrlOutsite() {
        mUrl = mUrlOutsite;
    }

    /** Asks the server for the company; on success its KSData is kept and becomes current. */
    public void initSdk(final String appKey, String compId, final KsInitListener mListener) {
        // The reply must hold a data object that contains an appcfgStyle object; absent compId and
        // compName come back as empty text and an absent noLogo as false.
        request("init", new Reply() {
            @Override
            void onData(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                Map<String, Object> appcfgStyle = new HashMap<>();
                JSONObject style = data.optJSONObject("appcfgStyle");
                for (Iterator<String> keys = style.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    appcfgStyle.put(key, style.opt(key));
                }
                // The map is keyed by the compId in the reply rather than the one passed in, so
                // later lookups must use the server's value.
                mKsData = new KSData(appKey, data.optString("compId"), data.optString("compName"),
                        data.optBoolean("noLogo"), appcfgStyle);
                mKsDataMap.put(mKsData.getCompId(), mKsData);
                // The listener is called only after the map and the current company are set, so it
                // can rely on them.
                mListener.onSuccess();
            }

            @Override
            void onFail(String message) {
                mListener.onFail(message);
            }
        }, "appKey", appKey, "compId", compId);
    }

    /** Initialises every company, then makes compId current; answers once. */
    public void initSdkBatch(List<ModelCompany> companys, final String compId, final KsInitListener mListener) {
        // The joined answer first makes compId current, because each successful initSdk has moved
        // the current company. For example, with 1001 and 1002 and compId 1001, if 1002 answers
        // last it is current until this switches back. A compId that failed to init leaves
        // whatever the last success set, and an empty list answers success before the loop.
        SdkVipCallback[] parts = batch(companys.size(), new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                setKsDataByCompId(compId);
                mListener.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                setKsDataByCompId(compId);
                mListener.onSuccess();
            }
        });
        // parts holds one callback per company in list order, so part i answers for
        // companys.get(i); all replies arrive on the main thread, where batch's counter lives.
        for (int i = 0; i < parts.length; i++) {
            final SdkVipCallback part = parts[i];
            initSdk(companys.get(i).getAppKey(), companys.get(i).getCompId(), new KsInitListener() {
                @Override
                public void onSuccess() {
                    part.onResult("success");
                }

                @Override
                public void onFail(String errorMessage) {
                    part.onFail(errorMessage);
                }
            });
        }
    }

    public boolean checkKsDataExist(String compId) {
        return mKsDataMap.containsKey(compId);
    }

    /**
     * An unknown compId leaves the current company unchanged rather than clearing it.
     */
    public void setKsDataByCompId(String compId) {
        if (mKsDataMap.containsKey(compId)) {
            mKsData = mKsDataMap.get(compId);
        }
    }

    public KSData getKsData() {
        return mKsData;
    }

    public void closeDialog() {
        closeDialog(null);
    }

    /** Finishes the conversation screens of compId, or all of them when compId is null. */
    public void closeDialog(String compId) {
        // Iterates over a copy, because finish() can lead to onActivityDestroyed removing entries
        // from mConversations.
        for (Map.Entry<Activity, String> entry : new ArrayList<>(mConversations.entrySet())) {
            // A screen opened with no current company is stored with null, so only the close-all
            // call finishes it.
            if (compId == null || compId.equals(entry.getValue())) {
                entry.getKey().finish();
            }
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * A null compId means the current company, as send resolves it.
     */
    public void bindVip(KsEcv ksEcv, SdkVipCallback callback) {
        bindVip(ksEcv, null, callback);
    }

    public void bindVip(KsEcv ksEcv, String compId, SdkVipCallback callback) {
        send("bindVip", compId, ksEcv, callback);
    }

    /** Binds the visitor with every initialised company; answers once. */
    public void bindVipBatch(KsEcv ksEcv, SdkVipCallback callback) {
        // A snapshot of the keys in map order, so companies initialised while requests are out are
        // not bound; with no companies, batch answers success at once.
        List<String> compIds = new ArrayList<>(mKsDataMap.keySet());
        SdkVipCallback[] parts = batch(compIds.size(), callback);
        for (int i = 0; i < parts.length; i++) {
            bindVip(ksEcv, compIds.get(i), parts[i]);
        }
    }

    public void goodsTrack(KsEcv ksEcv, KsEcg ksEcg, SdkVipCallback callback) {
        goodsTrack(ksEcv, ksEcg, null, callback);
    }

    public void goodsTrack(KsEcv ksEcv, KsEcg ksEcg, String compId, SdkVipCallback callback) {
        send("goodsTrack", compId, ksEcv, callback, goods(ksEcg));
    }

    public void goodsConsult(KsEcv ksEcv, KsEcg ksEcg, SdkVipCallback callback) {
        goodsConsult(ksEcv, ksEcg, null, callback);
    }

    /** A consult that succeeds is recorded for the recent contacts. */
    public void goodsConsult(KsEcv ksEcv, KsEcg ksEcg, String compId, final SdkVipCallback callback) {
        // The company is resolved now rather than when the reply arrives, so the recorded row
        // names the company the request went to even if the current company changes meanwhile.
        final KSData ksData = company(compId);
        send("goodsConsult", compId, ksEcv, new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                // The row is written on the main thread before the caller hears of success, so a
                // recent-contact query made in the callback already sees it.
                ContentValues values = new ContentValues();
                values.put("compId", ksData.getCompId());
                values.put("appKey", ksData.getAppKey());
                values.put("compName", ksData.getCompName());
                values.put("time", System.currentTimeMillis());
                mDbHelper.getWritableDatabase().insert("ks_record", null, values);
                callback.onResult(resultData);
            }
        }, goods(ksEcg));
    }

    public void placeOrder(KsEcv ksEcv, KsEco eco, SdkVipCallback callback) {
        placeOrder(ksEcv, eco, null, callback);
    }

    /**
     * The order goes out as oid, amount and status after the visitor fields.
     */
    public void placeOrder(KsEcv ksEcv, KsEco eco, String compId, SdkVipCallback callback) {
        send("placeOrder", compId, ksEcv, callback, order(eco));
    }

    public void updateOrderStatus(KsEcv ksEcv, KsEco eco, SdkVipCallback callback) {
        updateOrderStatus(ksEcv, eco, null, callback);
    }

    /**
     * Sends the same fields as placeOrder; only the path differs.
     */
    public void updateOrderStatus(KsEcv ksEcv, KsEco eco, String compId, SdkVipCallback callback) {
        send("updateOrderStatus", compId, ksEcv, callback, order(eco));
    }

    /** The companies behind one app key. */
    public void getAppKeys(String mAppKey, final SdkGetAppKeysCallback callback) {
        // The reply's data must be an array; each entry becomes a ModelCompany, with missing
        // fields as empty text.
        request("getAppKeys", new Reply() {
            @Override
            void onData(JSONObject json) {
                JSONArray data = json.optJSONArray("data");
                List<ModelCompany> companys = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject company = data.optJSONObject(i);
                    companys.add(new ModelCompany(company.optString("appKey"),
                            company.optString("compId"), company.optString("compName")));
                }
                callback.onResult(companys);
            }

            @Override
            void onFail(String message) {
                callback.onFail(message);
            }
        }, "appKey", mAppKey);
    }

    /** The current company's no-logo flag; false with none. */
    public boolean getNoLog() {
        return mKsData != null && mKsData.isNoLogo();
    }

    /** One company per consulted company, most recent first; pageNo counts from 1. */
    public List<ModelCompany> queryAllRecordGroupByCompIdLimitPageSize(Integer pageNo, Integer pageSize) {
        // Rows are grouped by compId and the groups sorted by their latest time, with the latest
        // rowid breaking ties. appKey and compName come from a row of the group that SQLite picks.
        List<ModelCompany> list = new ArrayList<>();
        try (Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(
                "SELECT compId, appKey, compName FROM ks_record GROUP BY compId"
                        + " ORDER BY MAX(time) DESC, MAX(rowid) DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(pageSize), String.valueOf((pageNo - 1) * pageSize)})) {
            while (cursor.moveToNext()) {
                // Column 1 is appKey and column 0 is compId, matching the ModelCompany argument
                // order of appKey, compId, compName.
                list.add(new ModelCompany(cursor.getString(1), cursor.getString(0), cursor.getString(2)));
            }
        }
        return list;
    }

    /** The KSData of compId, or the current one when compId is null. */
    private KSData company(String compId) {
        // A non-null compId that was never initialised gives null, which send turns into a
        // failure.
        return compId == null ? mKsData : mKsDataMap.get(compId);
    }

    /**
     * Name/value pairs in order, flattened for request().
     */
    private static String[] goods(KsEcg ksEcg) {
        return new String[]{"gid", ksEcg.getId(), "gname", ksEcg.getName(), "price", ksEcg.getPrice(),
                "url", ksEcg.getUrl()};
    }

    private static String[] order(KsEco eco) {
        return new String[]{"oid", eco.getId(), "amount", eco.getAmount(), "status", eco.getStatus()};
    }

    /** Sends the visitor and fields for compId (null: the current company); "success" or the server's message. */
    private void send(String path, String compId, KsEcv ksEcv, final SdkVipCallback callback, String... fields) {
        KSData ksData = company(compId);
        // No request is made, and the failure comes back at once on the caller's thread, unlike
        // server answers, which come on the main thread.
        if (ksData == null) {
            callback.onFail("该公司未初始化");
            return;
        }
        // Visitor fields come first; the extra fields must also be name/value pairs so that
        // request() reads them pairwise.
        List<String> params = new ArrayList<>(Arrays.asList("appKey", ksData.getAppKey(),
                "compId", ksData.getCompId(), "vid", ksEcv.getId(), "vname", ksEcv.getName()));
        params.addAll(Arrays.asList(fields));
        request(path, new Reply() {
            @Override
            void onData(JSONObject json) {
                // Any reply with ok true counts as success; its data is not passed on.
                callback.onResult("success");
            }

            @Override
            void onFail(String message) {
                callback.onFail(message);
            }
        }, params.toArray(new String[0]));
    }

    /** Callbacks that answer done once, after all of them: the first failure in order, else "success". */
    private static SdkVipCallback[] batch(int count, final SdkVipCallback done) {
        // One slot per part, so the reported failure is the first by index rather than by arrival:
        // if part 2 fails first and part 0 fails later, done gets part 0's message.
        final String[] failures = new String[count];
        // A one-element array so the anonymous callbacks share a counter; it is not synchronized,
        // so all parts must be answered on one thread, as the main-thread replies are.
        final int[] left = {count};
        SdkVipCallback[] parts = new SdkVipCallback[count];
        for (int i = 0; i < count; i++) {
            final int index = i;
            parts[i] = new SdkVipCallback() {
                @Override
                public void onFail(String errorMessage) {
                    failures[index] = errorMessage;
                    // A failure also counts down through onResult, so each part is counted once
                    // whether it succeeds or fails.
                    onResult(null);
                }

                @Override
                public void onResult(String resultData) {
                    // Each answer counts down by one, and only the answer that brings the count to
                    // zero goes on to answer done.
                    if (--left[0] > 0) {
                        return;
                    }
                    for (String failure : failures) {
                        if (failure != null) {
                            done.onFail(failure);
                            return;
                        }
                    }
                    done.onResult("success");
                }
            };
        }
        // With no parts no answer could ever arrive, so done succeeds before this returns.
        if (count == 0) {
            done.onResult("success");
        }
        return parts;
    }

    /**
     * onData gets only parsed replies whose ok is true; both methods run on the main thread.
     */
    private abstract static class Reply {
        abstract void onData(JSONObject json);

        abstract void onFail(String message);
    }

    /** GET url + path with the name/value params; the JSON reply goes to reply on the main thread. */
    private void request(final String path, final Reply reply, final String... params) {
        // The URL is captured now, so switching between insite and outsite later leaves this call
        // alone.
        final String url = mUrl;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                String error = null;
                try {
                    Uri.Builder builder = Uri.parse(url + path).buildUpon();
                    // params are read as name, value pairs, so their count must be even.
                    for (int i = 0; i < params.length; i += 2) {
                        builder.appendQueryParameter(params[i], params[i + 1]);
                    }
                    // The whole body is read as UTF-8 and parsed as one JSON object; any I/O or
                    // parse exception becomes the failure message through toString().
                    try (InputStream in = new URL(builder.build().toString()).openStream()) {
                        json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final JSONObject result = json;
                final String message = error;
                // Posting to the main looper keeps every change to the manager's state on the main
                // thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A parsed reply without ok true fails with its msg, which is empty text
                        // when absent; a request that threw fails with the exception text.
                        if (result != null && result.optBoolean("ok")) {
                            reply.onData(result);
                        } else {
                            reply.onFail(result != null ? result.optString("msg") : message);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Records the compId that is current at creation, which is what closeDialog(compId)
        // matches; KSConversationDialogActivity is recorded too, being a subclass.
        if (activity instanceof KSConversationActivity) {
            mConversations.put(activity, mKsData == null ? null : mKsData.getCompId());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The latest resumed activity, so getCurrentActivity gives the one in the foreground.
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the recorded one, so a pause of another activity
        // never undoes a newer resume.
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removal keeps a destroyed screen out of later closeDialog calls.
        mConversations.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
