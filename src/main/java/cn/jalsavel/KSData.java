/*
 * Holds one company as KSManager.initSdk builds it from an init reply: the app key that was sent,
 * and the server's compId, name, no-logo flag and style map. KSManager keeps one per compId and
 * marks one as current.
 */
package cn.jalsavel;

import java.util.Map;

/** One initialised company, as the server describes it. */
public class KSData {

    private final String mAppKey;
    private final String mCompId;
    private final String mCompName;
    private final boolean mNoLogo;
    /**
     * Copied key by key from the reply's appcfgStyle object, with values as org.json returned
     * them.
     */
    private final Map<String, Object> mAppcfgStyle;

    public KSData(String appKey, String compId, String compName, boolean noLogo, Map<String, Object> appcfgStyle) {
        mAppKey = appKey;
        mCompId = compId;
        mCompName = compName;
        mNoLogo = noLogo;
        mAppcfgStyle = appcfgStyle;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getCompId() {
        return mCompId;
    }

    public String getCompName() {
        return mCompName;
    }

    public boolean isNoLogo() {
        return mNoLogo;
    }

    /** 样式配置, e.g. openModeWay: 1 opens the dialog screen. */
    public Map<String, Object> getAppcfgStyle() {
        return mAppcfgStyle;
    }
}
