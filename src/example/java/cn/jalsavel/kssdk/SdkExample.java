/*
 * Runs the SDK's public calls in order inside a Robolectric test, against a local HTTP server
 * started on port 28761. The calls are a batch init of two companies, a visitor bind, a goods
 * track, one goods consult per company, an order and its status change, and then the
 * recent-contact list. Each call gets its own Answer, and the value of its get() is printed. For
 * each consult, the activity it started is also built from its intent so that its title can be
 * printed.
 */
package cn.jalsavel.kssdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.jalsavel.kssdk.KSConfigTest.Answer;
import cn.jalsavel.model.KsEcg;
import cn.jalsavel.model.KsEco;
import cn.jalsavel.model.KsEcv;
import cn.jalsavel.model.ModelCompany;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import ksserver.KsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host app's part: the SDK against the server stand-in, each result printed. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        HttpServer server = KsServer.start(28761);
        Application app = RuntimeEnvironment.getApplication();
        KsEcv visitor = new KsEcv("v100", "小明");
        KsEcg goods = new KsEcg("g1", "衬衫", "99.00", "http://shop.example/g1");
        KsEco order = new KsEco("o100", "99.00", "待付款");

        Answer init = new Answer();
        KSConfig.initSdkBatch(app, Arrays.asList(new ModelCompany("key01", "1001", null),
                new ModelCompany("key02", "1002", null)), "1001", init);
        System.out.println("initSdkBatch: " + init.get() + ", no logo: " + KSConfig.getLogo(app));
        Answer bind = new Answer();
        KSConfig.bindVipBatch(app, visitor, bind);
        System.out.println("bindVipBatch: " + bind.get());
        Answer track = new Answer();
        KSConfig.goodsTrack(app, visitor, goods, track);
        System.out.println("goodsTrack: " + track.get());
        // Both compIds were passed to the batch init above, so each consult names a company the
        // run has initialised.
        for (String compId : new String[]{"1001", "1002"}) {
            Answer consult = new Answer();
            KSConfig.goodsConsult(app, visitor, goods, compId, consult);
            System.out.print("goodsConsult " + compId + ": " + consult.get());
            // Robolectric's shadow of the application keeps the intents of started activities, and
            // this pops the oldest one not yet read, so each pass expects its consult to have
            // started one.
            Intent opened = shadowOf(app).getNextStartedActivity();
            // The class name in the intent's component is loaded and narrowed to Activity, so
            // Robolectric builds whichever screen was actually started.
            Class<? extends Activity> screen =
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume with that intent, so a
            // title set in onCreate is in place when it is read.
            System.out.println(", opened " + screen.getSimpleName() + " titled "
                    + Robolectric.buildActivity(screen, opened).setup().get().getTitle());
        }
        Answer place = new Answer();
        KSConfig.placeOrder(app, visitor, order, "1002", place);
        System.out.println("placeOrder: " + place.get());
        Answer update = new Answer();
        // The same order id with a new status, sent to company 1002 as the order was.
        KSConfig.updateOrderStatus(app, visitor, new KsEco("o100", "99.00", "已付款"), "1002", update);
        System.out.println("updateOrderStatus: " + update.get());
        // Page 1 with ten per page; the list comes back as Objects and is cast here to
        // ModelCompany.
        for (Object company : KSConfig.queryAllRecordGroupByCompIdLimitPageSize(app, 1, 10)) {
            System.out.println("recent contact: " + ((ModelCompany) company).getCompName());
        }
        server.stop(0);
    }
}
