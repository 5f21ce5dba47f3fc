/*
 * The visitor sent with every company call, as the vid and vname query parameters.
 */
package cn.jalsavel.model;

/** 访客 */
public class KsEcv {

    private final String mId;
    private final String mName;

    public KsEcv(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
