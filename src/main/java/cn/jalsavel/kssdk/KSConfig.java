/*
 * Static entry point to the SDK: almost every method fetches the KSManager singleton for the given
 * context and forwards its arguments, with overloads taking a compId for setups where several
 * companies were initialized in a batch. The goods-consult methods wrap the caller's callback so a
 * "success" result first opens a conversation screen and then reaches the caller. The order and
 * status methods wrap it only to pass both outcomes through. The controller is built once and
 * shared.
 */
package cn.jalsavel.kssdk;

import android.app.Activity;
import android.content.Context;

import cn.jalsavel.KSData;
import cn.jalsavel.callback.SdkGetAppKeysCallback;
import cn.jalsavel.callback.SdkVipCallback;
import cn.jalsavel.core.KSManager;
import cn.jalsavel.kssdk.activity.KSConversationActivity;
import cn.jalsavel.kssdk.activity.KSConversationDialogActivity;
import cn.jalsavel.kssdk.controller.ControllerImpl;
import cn.jalsavel.kssdk.controller.KSController;
import cn.jalsavel.listener.KsInitListener;
import cn.jalsavel.model.KsEcg;
import cn.jalsavel.model.KsEco;
import cn.jalsavel.model.KsEcv;
import cn.jalsavel.model.ModelCompany;
import cn.jalsavel.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSConfig {

    /**
     * Created lazily. The field is volatile, so no thread can see a partly built controller.
     */
    private static volatile KSController sController;

    /**
     * Lazily builds the single controller; only the first caller's context is used, and later
     * contexts are ignored.
     */
    public static KSController getController( Context context ){
        if(sController == null){
            synchronized (KSConfig.class){
                if(sController == null){
                    // The application context is kept rather than the given one, so a passed
                    // Activity is not held for the life of the process.
                    sController = new ControllerImpl( context.getApplicationContext() );
                }
            }
        }

        return sController;
    }

    /**
     * Both URL switches just forward to the manager; the choice between them is made there.
     */
    public static void setUrlInsite( Context context ){
        KSManager.getInstance(context).setUrlInsite();
    }

    public static void setUrlOutsite( Context context ){
        KSManager.getInstance(context).setUrlOutsite();
    }

    /** SDK初始化 */
    public static void init(Context context, final String appKey, String compId, final KsInitListener mListener){
        // mListener is passed on untouched, so any reporting of the result happens inside
        // KSManager.
        KSManager.getInstance(context).initSdk(appKey,compId,mListener);
    }

    /** SDK多公司批量初始化 */
    public static void initSdkBatch(Context context,final List<ModelCompany> companys, String compId, final KsInitListener mListener){
        // Batch form for several companies; the list and compId are forwarded unchanged.
        KSManager.getInstance(context).initSdkBatch(companys,compId,mListener);
    }

    /** 关闭聊天窗口 */
    public static void closeDialog(Context context){
        // Both closeDialog forms only forward; the compId form names the company whose chat window
        // to close.
        KSManager.getInstance(context).closeDialog();
    }

    /** 关闭聊天窗口  */
    public static void closeDialog(Context context, final String compId){
        KSManager.getInstance(context).closeDialog(compId);
    }

    /** 身份同步 */
    public static void bindVip(Context context, KsEcv ksEcv, final SdkVipCallback callback){
        // Identity sync: ksEcv and callback go to the manager unwrapped, unlike in the consult and
        // order methods.
        KSManager.getInstance(context).bindVip(ksEcv,callback);
    }

    /** 身份同步 */
    public static void bindVip(Context context, KsEcv ksEcv, String compId, final SdkVipCallback callback){
        KSManager.getInstance(context).bindVip(ksEcv,compId,callback);
    }

    /** 身份同步（多公司批量初始化） */
    public static void bindVipBatch(Context context, KsEcv ksEcv, final SdkVipCallback callback){
        KSManager.getInstance(context).bindVipBatch(ksEcv,callback);
    }

    /** 商品浏览轨迹记录 */
    public static void goodsTrack(Context context, KsEcv ksEcv, KsEcg ksEcg, final SdkVipCallback callback){
        // Goods browsing tracks are also forwarded unwrapped.
        KSManager.getInstance(context).goodsTrack(ksEcv,ksEcg,callback);
    }

    /** 商品浏览轨迹记录  */
    public static void goodsTrack(Context context, KsEcv ksEcv, KsEcg ksEcg, String compId, final SdkVipCallback callback){
        KSManager.getInstance(context).goodsTrack(ksEcv,ksEcg,compId,callback);
    }

    /** 商品咨询（默认公司） */
    public static void goodsConsult(final Context context, KsEcv ksEcv, KsEcg ksEcg, final SdkVipCallback callback){
        // Wrapper callback: failures pass straight through, and results may open a chat screen
        // first.
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                // Only the exact string "success" opens a screen; any other result, including
                // null, is just forwarded.
                if("success".equals(resultData)){
                    Map<String,Object> params = new HashMap<>();
                    params.put("isGoodsConsult", true);

                    // openModeWay stays 0 when there is no current KSData, no style map, or no
                    // "openModeWay" entry; otherwise StringUtil.getInteger converts the stored
                    // value.
                    Integer openModeWay = 0;
                    KSData mKsData = KSManager.getInstance(context).getKsData();
                    if(mKsData != null){
                        Map<String, Object> appcfgStyle = mKsData.getAppcfgStyle();
                        openModeWay = (appcfgStyle != null && appcfgStyle.get("openModeWay") != null)
                                ?StringUtil.getInteger(appcfgStyle.get("openModeWay")):0;
                    }

                    // A value of 1 selects KSConversationDialogActivity; every other value, such
                    // as the default 0 from an empty style map, opens KSConversationActivity.
                    if(openModeWay == 1){
                        KSUIUtil.openActivity(context,params, KSConversationDialogActivity.class);
                    }else{
                        KSUIUtil.openActivity(context,params,KSConversationActivity.class);
                    }
                }
                // The caller is told after any screen has been opened, on success and on every
                // other result alike.
                callback.onResult(resultData);
            }
        };

        // No compId is passed here, so no initialization check runs before the request, unlike in
        // the overload below.
        KSManager.getInstance(context).goodsConsult(ksEcv,ksEcg,callback1);
    }

    /** 商品咨询  */
    public static void goodsConsult(final Context context, KsEcv ksEcv, KsEcg ksEcg, final String compId, final SdkVipCallback callback){
        // A compId that was never initialized fails at once with the message "this company is not
        // initialized", and no request is made.
        if(!KSManager.getInstance(context).checkKsDataExist(compId)){
            callback.onFail("该公司未初始化");
            return;
        }
        // Makes compId's data the current one before the request, so the getKsData call in
        // onResult reads settings selected for this company.
        KSManager.getInstance(context).setKsDataByCompId(compId);
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                // Same flow as the default form above, but the style read now belongs to the
                // selected compId.
                if("success".equals(resultData)){
                    Map<String,Object> params = new HashMap<>();
                    params.put("isGoodsConsult", true);

                    Integer openModeWay = 0;
                    KSData mKsData = KSManager.getInstance(context).getKsData();
                    if(mKsData != null){
                        Map<String, Object> appcfgStyle = mKsData.getAppcfgStyle();
                        openModeWay = (appcfgStyle != null && appcfgStyle.get("openModeWay") != null)
                                ?StringUtil.getInteger(appcfgStyle.get("openModeWay")):0;
                    }

                    if(openModeWay == 1){
                        KSUIUtil.openActivity(context,params, KSConversationDialogActivity.class);
                    }else{
                        KSUIUtil.openActivity(context,params,KSConversationActivity.class);
                    }
                }
                callback.onResult(resultData);
            }
        };

        // compId is also passed on with the request.
        KSManager.getInstance(context).goodsConsult(ksEcv,ksEcg,compId,callback1);
    }

    /** 商品咨询  */
    public static void goodsConsultDialog(final Context context, KsEcv ksEcv, KsEcg ksEcg, final SdkVipCallback callback){
        // Unlike goodsConsult, there is no openModeWay lookup: success always opens
        // KSConversationDialogActivity.
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                if("success".equals(resultData)){
                    Map<String,Object> params = new HashMap<>();
                    params.put("isGoodsConsult", true);
                    KSUIUtil.openActivity(context,params,KSConversationDialogActivity.class);
                }
                callback.onResult(resultData);
            }
        };

        KSManager.getInstance(context).goodsConsult(ksEcv,ksEcg,callback1);
    }

    /** 商品咨询  */
    public static void goodsConsultDialog(final Context context, KsEcv ksEcv, KsEcg ksEcg,final String compId, final SdkVipCallback callback){
        // Same initialization guard and company selection as in the compId form of goodsConsult.
        if(!KSManager.getInstance(context).checkKsDataExist(compId)){
            callback.onFail("该公司未初始化");
            return;
        }
        KSManager.getInstance(context).setKsDataByCompId(compId);
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                if("success".equals(resultData)){
                    Map<String,Object> params = new HashMap<>();
                    params.put("isGoodsConsult", true);
                    KSUIUtil.openActivity(context,params,KSConversationDialogActivity.class);
                }
                callback.onResult(resultData);
            }
        };

        KSManager.getInstance(context).goodsConsult(ksEcv,ksEcg,callback1);
    }

    /** 下单同步 */
    public static void placeOrder(Context context, KsEcv ksEcv,KsEco eco, final SdkVipCallback callback){
        // Pass-through wrapper: both failure messages and results reach the caller unchanged, and
        // the same holds for the three order methods below.
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                callback.onResult(resultData);
            }
        };
        KSManager.getInstance(context).placeOrder(ksEcv,eco,callback1);
    }

    /** 下单同步（多公司批量初始化） */
    public static void placeOrder(Context context, KsEcv ksEcv,KsEco eco,String compId, final SdkVipCallback callback){
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                callback.onResult(resultData);
            }
        };
        // In the multi-company form, compId goes to the manager with no initialization check here.
        KSManager.getInstance(context).placeOrder(ksEcv,eco,compId,callback1);
    }

    /** 订单状态同步 */
    public static void updateOrderStatus(Context context, KsEcv ksEcv,KsEco eco, final SdkVipCallback callback){
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                callback.onResult(resultData);
            }
        };
        // Reports a change of order status; its wrapping and forwarding match placeOrder.
        KSManager.getInstance(context).updateOrderStatus(ksEcv,eco,callback1);
    }

    /** 订单状态同步（多公司批量初始化） */
    public static void updateOrderStatus(Context context, KsEcv ksEcv,KsEco eco,String compId, final SdkVipCallback callback){
        SdkVipCallback callback1 =  new SdkVipCallback() {
            @Override
            public void onFail(String errorMessage) {
                callback.onFail(errorMessage);
            }

            @Override
            public void onResult(String resultData) {
                callback.onResult(resultData);
            }
        };
        KSManager.getInstance(context).updateOrderStatus(ksEcv,eco,compId,callback1);
    }

    /** 获取appKeys */
    public static void getAppKeys(Context context, String mAppKey, SdkGetAppKeysCallback callback){
        // The method returns nothing, so results come through callback.
        KSManager.getInstance(context).getAppKeys(mAppKey,callback);
    }

    /** 获取logo是否显示 */
    public static boolean getLogo(Context context){
        // The result is the manager's getNoLog flag, unchanged.
        return KSManager.getInstance(context).getNoLog();
    }

    /** 获取最近联系人 */
    public static List queryAllRecordGroupByCompIdLimitPageSize(Context context, Integer pageNo, Integer pageSize){
        // Returns a raw List straight from the manager; the paging values are forwarded as given,
        // null included.
        return KSManager.getInstance(context).queryAllRecordGroupByCompIdLimitPageSize(pageNo,pageSize);
    }

    /** 获取当前Activity */
    public static Activity getActivity(Context context){
        // Returns the manager's current activity; context only serves to reach the manager.
        return KSManager.getInstance(context).getCurrentActivity();
    }




}
