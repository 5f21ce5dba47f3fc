/*
 * A company as listed by getAppKeys and the recent-contact query, and as input to batch init. The
 * batch init reads only appKey and compId, so the name may be null there.
 */
package cn.jalsavel.model;

/** 公司 */
public class ModelCompany {

    private final String mAppKey;
    private final String mCompId;
    private final String mCompName;

    public ModelCompany(String appKey, String compId, String compName) {
        mAppKey = appKey;
        mCompId = compId;
        mCompName = compName;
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
}
