/*
 * A goods item sent with track and consult requests. KSManager sends its id, name, price and url
 * as gid, gname, price and url.
 */
package cn.jalsavel.model;

/** 商品 */
public class KsEcg {

    private final String mId;
    private final String mName;
    /**
     * The price is kept as text and sent unchanged.
     */
    private final String mPrice;
    private final String mUrl;

    public KsEcg(String id, String name, String price, String url) {
        mId = id;
        mName = name;
        mPrice = price;
        mUrl = url;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getUrl() {
        return mUrl;
    }
}
