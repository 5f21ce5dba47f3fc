/*
 * Robolectric tests of KSConfig's static entry points against the local customer-service server,
 * which setUp starts fresh for each test on port 28761 and tearDown stops. Each asynchronous call
 * is given its own Answer, and the test blocks in Answer.get, which pumps the main looper until a
 * callback has stored a value. Within a test the calls must follow the server's order: init a
 * company, then bind the visitor, and only then track, consult or order. The most recent init
 * decides the current company, which the calls without a compId use.
 */
package cn.jalsavel.kssdk;

import static com.cyrano.Looping.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import cn.jalsavel.callback.SdkGetAppKeysCallback;
import cn.jalsavel.callback.SdkVipCallback;
import cn.jalsavel.core.KSManager;
import cn.jalsavel.kssdk.activity.KSConversationActivity;
import cn.jalsavel.kssdk.activity.KSConversationDialogActivity;
import cn.jalsavel.listener.KsInitListener;
import cn.jalsavel.model.KsEcg;
import cn.jalsavel.model.KsEco;
import cn.jalsavel.model.KsEcv;
import cn.jalsavel.model.ModelCompany;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ksserver.KsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KSConfigTest {

    /**
     * The first argument is sent as the visitor id: an empty one is refused as "访客ID为空". Every
     * call that reuses this object therefore counts as the same bound visitor.
     */
    private final KsEcv mVisitor = new KsEcv("v1", "小明");
    private final KsEcg mGoods = new KsEcg("g1", "衬衫", "99.00", "http://shop.example/g1");
    private Application mApp;
    private HttpServer mServer;

    /** The host's side of a callback: what it was told, once it was told. */
    static class Answer implements SdkVipCallback, KsInitListener, SdkGetAppKeysCallback {
        /**
         * Stays null until a callback runs, and get waits for non-null. Each Answer therefore
         * serves one call, and later callbacks overwrite the value unseen.
         */
        Object mValue;

        @Override
        public void onFail(String errorMessage) {
            // The "fail:" prefix lets tests compare the server's message directly, e.g.
            // "fail:appKey或compId错误".
            mValue = "fail:" + errorMessage;
        }

        @Override
        public void onResult(String resultData) {
            mValue = resultData;
        }

        @Override
        public void onSuccess() {
            mValue = "success";
        }

        @Override
        public void onResult(List<ModelCompany> companys) {
            // Flattens each company to "appKey/compId/compName", e.g. "key01/1001/杭州服装店", so the
            // list compares with assertEquals.
            List<String> names = new ArrayList<>();
            for (ModelCompany company : companys) {
                names.add(company.getAppKey() + "/" + company.getCompId() + "/" + company.getCompName());
            }
            mValue = names;
        }

        Object get() throws InterruptedException {
            // Fails with "timed out" after 5 s. Pumping the main looper lets callbacks that were
            // posted to the main thread run.
            idleUntil(() -> mValue != null);
            return mValue;
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // KsServer.start reads stubs/ks-server/companies.txt relative to the working directory, so
        // these tests must run from the project root.
        mServer = KsServer.start(28761);
    }

    @After
    public void tearDown() {
        // A delay of 0 releases the fixed port at once, so the next test's setUp can bind it
        // again.
        mServer.stop(0);
    }

    private Object init(String appKey, String compId) throws InterruptedException {
        Answer answer = new Answer();
        KSConfig.init(mApp, appKey, compId, answer);
        return answer.get();
    }

    private Object bind(String compId) throws InterruptedException {
        Answer answer = new Answer();
        KSConfig.bindVip(mApp, mVisitor, compId, answer);
        return answer.get();
    }

    private Object consult(String compId) throws InterruptedException {
        Answer answer = new Answer();
        KSConfig.goodsConsult(mApp, mVisitor, mGoods, compId, answer);
        return answer.get();
    }

    @Test
    public void initMakesTheCompanyCurrentAndAWrongKeyFails() throws Exception {
        assertEquals("success", init("key01", "1001"));
        assertEquals("杭州服装店", KSManager.getInstance(mApp).getKsData().getCompName());
        // The server matches appKey and compId as a pair; key02 belongs to 1002, so it fails with
        // 1001.
        assertEquals("fail:appKey或compId错误", init("key02", "1001"));
    }

    @Test
    public void initSdkBatchInitialisesAllThenSwitchesCompany() throws Exception {
        Answer answer = new Answer();
        KSConfig.initSdkBatch(mApp, Arrays.asList(new ModelCompany("key01", "1001", null),
                new ModelCompany("key02", "1002", null)), "1001", answer);
        assertEquals("success", answer.get());
        // After the batch, 1001 is current, and its noLogo flag is true (see
        // getLogoIsTheCurrentCompanysNoLogoFlag).
        assertTrue(KSConfig.getLogo(mApp));
        // This succeeds only if 1002 was initialised by the batch as well.
        assertEquals("success", bind("1002"));
    }

    @Test
    public void setUrlInsiteAndOutsiteChooseTheServer() throws Exception {
        KSConfig.setUrlInsite(mApp);
        // After setUrlInsite the request cannot connect, and the exception text comes back through
        // onFail. The local server is reached only after setUrlOutsite.
        assertTrue(((String) init("key01", "1001")).startsWith("fail:java.net.ConnectException"));
        KSConfig.setUrlOutsite(mApp);
        assertEquals("success", init("key01", "1001"));
    }

    @Test
    public void bindVipAndBindVipBatch() throws Exception {
        init("key02", "1002");
        // Initialised last, so 1001 is the current company for the calls below that take no
        // compId.
        init("key01", "1001");
        Answer empty = new Answer();
        // The server rejects an empty visitor id before binding anything.
        KSConfig.bindVip(mApp, new KsEcv("", "无名"), empty);
        assertEquals("fail:访客ID为空", empty.get());

        Answer batch = new Answer();
        KSConfig.bindVipBatch(mApp, mVisitor, batch);
        assertEquals("success", batch.get());
        Answer track = new Answer();
        // The server answers "访客未绑定" for a visitor not bound to that company. Success for 1002
        // therefore shows that bindVipBatch bound the visitor in every initialised company, not
        // only the current one.
        KSConfig.goodsTrack(mApp, mVisitor, mGoods, "1002", track);
        assertEquals("success", track.get());
    }

    @Test
    public void goodsTrackNeedsABoundVisitor() throws Exception {
        init("key01", "1001");
        Answer unbound = new Answer();
        KSConfig.goodsTrack(mApp, mVisitor, mGoods, unbound);
        // No bind has happened yet in this test, so the server refuses the track.
        assertEquals("fail:访客未绑定", unbound.get());
        bind("1001");
        Answer track = new Answer();
        KSConfig.goodsTrack(mApp, mVisitor, mGoods, track);
        assertEquals("success", track.get());
    }

    @Test
    public void placeOrderThenUpdateOrderStatus() throws Exception {
        init("key01", "1001");
        bind("1001");
        Answer[] answers = new Answer[4];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = new Answer();
        }
        // The server keys orders by compId/orderId. Placing o1 again in 1001 fails, while the call
        // with no compId resolves to current company 1001.
        KSConfig.placeOrder(mApp, mVisitor, new KsEco("o1", "99.00", "待付款"), answers[0]);
        assertEquals("success", answers[0].get());
        KSConfig.placeOrder(mApp, mVisitor, new KsEco("o1", "99.00", "待付款"), "1001", answers[1]);
        assertEquals("fail:订单已存在", answers[1].get());
        KSConfig.updateOrderStatus(mApp, mVisitor, new KsEco("o1", "99.00", "已付款"), answers[2]);
        assertEquals("success", answers[2].get());
        // o2 was never placed, so an update is refused rather than creating it.
        KSConfig.updateOrderStatus(mApp, mVisitor, new KsEco("o2", "1.00", "已付款"), "1001", answers[3]);
        assertEquals("fail:订单不存在", answers[3].get());
    }

    @Test
    public void getAppKeysListsTheCompaniesOfOneKey() throws Exception {
        Answer answer = new Answer();
        // Matches the mainAppKey column of companies.txt, and the companies are listed in file
        // order.
        KSConfig.getAppKeys(mApp, "main01", answer);
        assertEquals(Arrays.asList("key01/1001/杭州服装店", "key02/1002/上海鞋店"), answer.get());
        Answer unknown = new Answer();
        KSConfig.getAppKeys(mApp, "main09", unknown);
        assertEquals("fail:appKey不存在", unknown.get());
    }

    @Test
    public void getLogoIsTheCurrentCompanysNoLogoFlag() throws Exception {
        // Before any init there is no current company, and the flag reads false.
        assertFalse(KSConfig.getLogo(mApp));
        init("key01", "1001");
        assertTrue(KSConfig.getLogo(mApp));
        init("key02", "1002");
        // The flag follows the most recent init: key01's company has it set, key02's does not.
        assertFalse(KSConfig.getLogo(mApp));
    }

    @Test
    public void recentContactsAreNewestFirstAndPaged() throws Exception {
        init("key01", "1001");
        init("key02", "1002");
        bind("1001");
        bind("1002");
        // Three consults for two companies. The last one, for 1001, makes it the newest contact.
        consult("1001");
        consult("1002");
        consult("1001");
        // Pages are 1-based: page 1 of size 1 holds 1001, the newest, and page 2 holds 1002
        // (上海鞋店).
        List<?> first = KSConfig.queryAllRecordGroupByCompIdLimitPageSize(mApp, 1, 1);
        List<?> second = KSConfig.queryAllRecordGroupByCompIdLimitPageSize(mApp, 2, 1);
        assertEquals("1001", ((ModelCompany) first.get(0)).getCompId());
        assertEquals("上海鞋店", ((ModelCompany) second.get(0)).getCompName());
        // Only two entries despite three consults, because records are grouped by compId.
        assertEquals(2, KSConfig.queryAllRecordGroupByCompIdLimitPageSize(mApp, 1, 10).size());
    }

    @Test
    public void goodsConsultOpensTheScreenOfTheCompanysOpenMode() throws Exception {
        init("key01", "1001");
        init("key02", "1002");
        bind("1001");
        bind("1002");
        assertEquals("success", consult("1001"));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        // Company 1001's open mode starts the full-screen conversation, flagged as a goods
        // consult, and titled with the company name.
        assertEquals(KSConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isGoodsConsult", false));
        assertEquals("杭州服装店", Robolectric.buildActivity(KSConversationActivity.class, intent)
                .setup().get().getTitle());

        assertEquals("success", consult("1002"));
        // Company 1002's open mode starts the dialog screen instead.
        assertEquals(KSConversationDialogActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        Answer dialog = new Answer();
        // goodsConsultDialog starts the dialog screen even for 1001, whose own mode is full
        // screen.
        KSConfig.goodsConsultDialog(mApp, mVisitor, mGoods, "1001", dialog);
        assertEquals("success", dialog.get());
        assertEquals(KSConversationDialogActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goodsConsultThatFailsOpensNothing() throws Exception {
        Answer unknown = new Answer();
        KSConfig.goodsConsult(mApp, mVisitor, mGoods, "1009", unknown);
        // Read straight from mValue, not through get: for a company never initialised, the failure
        // arrives before goodsConsult returns.
        assertEquals("fail:该公司未初始化", unknown.mValue);
        init("key01", "1001");
        assertEquals("fail:访客未绑定", consult("1001"));
        // Neither failed consult starts a screen.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void closeDialogClosesTheCompanysScreensAndGetActivityIsTheResumedOne() throws Exception {
        init("key01", "1001");
        // Opened while 1001 is current, so closeDialog(mApp, "1001") finishes it.
        Activity first = Robolectric.setupActivity(KSConversationActivity.class);
        init("key02", "1002");
        Activity second = Robolectric.setupActivity(KSConversationDialogActivity.class);
        // getActivity gives the most recently resumed screen.
        assertSame(second, KSConfig.getActivity(mApp));

        KSConfig.closeDialog(mApp, "1001");
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
        // The form without a compId closes the screens of the current company, 1002.
        KSConfig.closeDialog(mApp);
        assertTrue(second.isFinishing());
    }

    @Test
    public void getControllerIsCachedForAllCallers() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The controller is one cached object whether an activity or the application is passed.
        assertSame(KSConfig.getController(activity), KSConfig.getController(mApp));
    }

    @Test
    public void interceptHyperLinkCoversHttpLinksOnly() {
        TextView view = new TextView(mApp);
        SpannableString text = new SpannableString("官网 安全 纯文字");
        text.setSpan(new URLSpan("http://shop.example/"), 0, 2, 0);
        text.setSpan(new URLSpan("https://shop.example/"), 3, 5, 0);
        view.setText(text);
        // Only the http: span (0 to 2) becomes a CustomUrlSpan. The https: span stays a plain
        // URLSpan.
        AutoLinKTextViewUtil.getInstance().interceptHyperLink(view);
        Spanned shown = (Spanned) view.getText();
        CustomUrlSpan[] spans = shown.getSpans(0, shown.length(), CustomUrlSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, shown.getSpanStart(spans[0]));
        URLSpan[] left = shown.getSpans(0, shown.length(), URLSpan.class);
        assertEquals(1, left.length);
        assertEquals("https://shop.example/", left[0].getURL());

        // A plain string carries no URLSpan, so nothing is replaced even though the text reads as
        // a link.
        view.setText("http://shop.example/");
        AutoLinKTextViewUtil.getInstance().interceptHyperLink(view);
        shown = (Spanned) view.getText();
        assertEquals(0, shown.getSpans(0, shown.length(), CustomUrlSpan.class).length);
    }

    @Test
    public void dataHelperGivesBackSavedValuesByKey() {
        Object value = new Object();
        DataHelper.getInstance().saveData("order", value);
        assertSame(value, DataHelper.getInstance().getData("order"));
        // An unknown key throws NullPointerException rather than giving null.
        assertThrows(NullPointerException.class, () -> DataHelper.getInstance().getData("never"));
    }
}
