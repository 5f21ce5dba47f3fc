/*
 * An order sent by placeOrder and updateOrderStatus as oid, amount and status; a status change is
 * sent as a new KsEco with the same id.
 */
package cn.jalsavel.model;

/** 订单 */
public class KsEco {

    private final String mId;
    private final String mAmount;
    private final String mStatus;

    public KsEco(String id, String amount, String status) {
        mId = id;
        mAmount = amount;
        mStatus = status;
    }

    public String getId() {
        return mId;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getStatus() {
        return mStatus;
    }
}
