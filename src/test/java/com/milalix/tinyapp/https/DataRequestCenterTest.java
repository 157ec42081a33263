/*
 * Runs DataRequestCenter against a StubApiServer that answers from stubs/api-data.json. Each test
 * checks what a request stores in AppContext and which result event it posts on the default
 * EventBus. The server starts once, and its base URL is published in the api.base.url system
 * property. Each test registers itself on the bus in listen and unregisters in stopListening, and
 * the onEvent methods append the results to events. Requests finish asynchronously, so tests wait
 * with await or idleUntil, which step Robolectric's main looper forward while real time passes.
 */
package com.milalix.tinyapp.https;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.milalix.tinyapp.context.AppContext;
import com.milalix.tinyapp.events.BannerActivitiesChanged;
import com.milalix.tinyapp.events.HotActivitiesChanged;
import com.milalix.tinyapp.events.ModulesChanged;
import com.milalix.tinyapp.models.HotActivityInfo;
import com.milalix.tinyapp.models.ResourceModule;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.StubApiServer;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataRequestCenterTest {

    private static StubApiServer server;
    private static int port;

    private final List<Object> events = new ArrayList<>();
    private final DataRequestCenter center = DataRequestCenter.getInstance();
    private final AppContext app = AppContext.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started only while no server is held, so the port and property set the first time stay
        // in use.
        if (server == null) {
            server = new StubApiServer(0, "stubs/api-data.json");
            port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""));
            // Published under api.base.url for the code under test to find the stub.
            System.setProperty("api.base.url", server.getBaseUrl());
        }
    }

    @Before
    public void listen() {
        // EventBus finds the onEvent methods below by name and parameter type; unregistering after
        // each test stops the shared bus from delivering to old test instances.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(HotActivitiesChanged event) {
        events.add(event.getResult());
    }

    public void onEvent(BannerActivitiesChanged event) {
        events.add(event.getResult());
    }

    public void onEvent(ModulesChanged event) {
        // Module events are recorded as one string such as "mp3:SUCCESS", so results for different
        // types can be told apart.
        events.add(event.getType() + ":" + event.getResult());
    }

    /** Lets the main looper's clock move, step by step, until the condition holds. */
    private static boolean idleUntil(BooleanSupplier condition, int steps) throws InterruptedException {
        // Stops early once the condition holds. Each step moves the looper clock by 50 ms and
        // sleeps 20 ms of real time, so background work can finish.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // With 200 steps, a test fails only after 10 s of looper time and at least 4 s of real
        // sleep.
        assertTrue("timed out", idleUntil(condition, 200));
    }

    private static List<String> names(List<ResourceModule> modules) {
        List<String> names = new ArrayList<>();
        for (ResourceModule module : modules) {
            names.add(module.getName());
        }
        return names;
    }

    @Test
    public void hotActivitiesAreKeptAndAnnounced() throws Exception {
        // true forces the request even when data is already held.
        center.requstHotActivities(true);
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList(DataReqResult.SUCCESS), events);
        assertEquals(2, app.getHotActivities().size());
    }

    @Test
    public void notForcedCallIsSkippedWhileOneRunsOrDataIsKept() throws Exception {
        center.requstHotActivities(true);
        // A non-forced call made while the forced one is still running is skipped, so only one
        // event arrives.
        center.requstHotActivities(false);
        await(() -> !events.isEmpty());
        // A condition that never holds runs all 20 steps, 1 s of looper time, giving any second
        // event time to show up.
        idleUntil(() -> false, 20);
        assertEquals(1, events.size());

        List<HotActivityInfo> kept = Collections.singletonList(new HotActivityInfo());
        app.setHotActivities(kept);
        // Non-forced again, now with data held: no request is made, no event is posted, and the
        // stored list is the very same object.
        center.requstHotActivities(false);
        idleUntil(() -> false, 20);
        assertEquals(1, events.size());
        assertSame(kept, app.getHotActivities());
    }

    @Test
    public void bannerActivitiesAreKeptAndAnnounced() throws Exception {
        center.requestingBannerActivities(true);
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList(DataReqResult.SUCCESS), events);
        assertEquals(3, app.getBannerActivities().size());
    }

    @Test
    public void mp3AndMp4ModulesAreKeptByType() throws Exception {
        center.requestingMp3ModuleList(true);
        center.requestingMp4ModuleList(true);
        // Both types run at once and are stored under their own keys.
        await(() -> events.size() == 2);
        assertTrue(events.contains("mp3:SUCCESS") && events.contains("mp4:SUCCESS"));
        assertEquals(List.of("Nursery rhymes", "Sleep songs"), names(app.getResourceModules("mp3")));
        assertEquals(List.of("Cartoons", "Habit videos", "Dance along"), names(app.getResourceModules("mp4")));
    }

    @Test
    public void failedCallPostsSysErrorOnlineAndNetErrorOffline() throws Exception {
        // commit() writes at once, so the next request sees the 9-12 range. The call fails while
        // online and posts SYS_ERROR; offline it posts NET_ERROR; neither stores a list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppContext.PREF_AGE_PARAMS, "9-12").commit();
        center.requestingMp3ModuleList(true);
        await(() -> events.size() == 1);
        // Clears the active network, so the second failure counts as offline.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        center.requestingMp3ModuleList(true);
        await(() -> events.size() == 2);
        assertEquals(List.of("mp3:SYS_ERROR", "mp3:NET_ERROR"), events);
        assertNull(app.getResourceModules("mp3"));
    }

    @Test
    public void podcastPackagesAreKeptAsModules() throws Exception {
        // Podcast packages come back converted to modules and are stored under "podcast".
        center.requestingPodcastModuleList(true);
        await(() -> !events.isEmpty());
        assertEquals(List.of("podcast:SUCCESS"), events);
        assertEquals(List.of("Parenting talk", "Family stories"), names(app.getResourceModules("podcast")));
    }

    @Test
    public void splashInfoIsKeptOnceItsImageIsFetched() throws Exception {
        // The splash info is stored only after its image is fetched, so the test waits for the
        // stored value, not for an event.
        center.requestingSplashAdvertiseInfo(app, true);
        await(() -> app.getSplashInfo() != null);
        assertEquals(server.getBaseUrl() + "/images/splash.png", app.getSplashInfo().getPhoneSrc());
    }

    @Test
    public void splashAnswerWithoutStatusOneKeepsNothing() throws Exception {
        // Stops the shared server and serves, on the same port, a splash answer without status
        // "1", so the published base URL still points at it.
        server.stop();
        StubApiServer off = new StubApiServer(port, "src/test/resources/splash-off.json");
        try {
            center.requestingSplashAdvertiseInfo(app, true);
            // There is no event to wait for, so the test idles a fixed 20 steps before checking
            // that nothing was stored.
            idleUntil(() -> false, 20);
            assertNull(app.getSplashInfo());
        } finally {
            off.stop();
            // Restores the usual stub data on the same port for later tests.
            server = new StubApiServer(port, "stubs/api-data.json");
        }
    }
}
