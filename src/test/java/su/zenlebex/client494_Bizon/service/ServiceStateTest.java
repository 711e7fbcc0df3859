/*
 * Checks the service's non-order state through its binder: articles, chat channels, profiles,
 * delayed sends, navigation intents, session stop, flags and the registration of each listener
 * type. Listeners are dynamic proxies from callback(), which add each call's first argument to the
 * shared heard list. counts() reads the registered totals of the service's twelve callback lists.
 * Each test starts the scripted server and may log in. It then pushes server lines or calls binder
 * methods, and waits on the resulting state or the next line the server receives.
 */
package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.ResultReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import db.ArticleEntity;
import su.zenlebex.client494_Bizon.model.Article;
import su.zenlebex.client494_Bizon.model.ChatChannel;
import su.zenlebex.client494_Bizon.model.ChatMessage;

public class ServiceStateTest extends ServiceTestBase {
    /**
     * Shared by the proxy listeners and the ResultReceiver; copy-on-write, so entries added from
     * callbacks can be read while the tests poll.
     */
    final List<Object> heard = new CopyOnWriteArrayList<>();

    /** A callback of the type that records its calls' first arguments. */
    @SuppressWarnings("unchecked")
    <T extends IInterface> T callback(Class<T> type) {
        // Each proxy gets its own Binder, and RemoteCallbackList keys registrations by what
        // asBinder returns, so asBinder must hand back this instance.
        Binder b = new Binder();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) return b;
            // Calls without arguments are not recorded. Every method returns null, so the proxy
            // fits only methods with void or object results.
            if (a != null) heard.add(a[0]);
            return null;
        });
    }

    static String names(List<Article> articles) {
        List<String> _names = new ArrayList<>();
        // A text that was never set prints as null, as in "Own:null".
        for (Article a : articles) _names.add(a.data.name + ":" + a.data.text);
        return _names.toString();
    }

    static String texts(List<ChatMessage> messages) {
        List<String> _texts = new ArrayList<>();
        for (ChatMessage m : messages) _texts.add(m.text);
        return _texts.toString();
    }

    /**
     * Advances the main looper's clock, firing delayed posts such as scheduled sends and the
     * fiscal timeout.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void articlesAreAskedForStoredAndHeard() throws Exception {
        // $GETADS answers with two articles and $ADSLIST with one, so the stored list shows which
        // request was sent.
        start("$GETADS => $ADS;[{id:1,name:'News',text:'a'},{id:2,name:'Rules',text:'b'}]",
                "$ADSLIST => $ADS;[{id:3,name:'Tax',text:'c'}]");
        binder.addUpdateListener(callback(UpdateListener.class));
        // Registering the listener alone produces its first call, before any request.
        waitUntil(() -> heard.size() == 1);
        binder.startServiceLegacy();
        received("$GETADS");
        waitUntil(() -> heard.size() == 2);
        // The second call's argument is the article list from the $GETADS reply.
        assertEquals("[News:a, Rules:b]", names((List<Article>) heard.get(1)));
        assertEquals("b", binder.getArticleByName("Rules").data.text);
        // Tax appears only in the $ADSLIST reply, which has not been requested yet.
        assertNull(binder.getArticleByName("Tax"));
        // resetSession sends $ADSLIST, and the reply replaces the stored articles rather than
        // adding to them.
        binder.resetSession();
        received("$ADSLIST");
        waitUntil(() -> heard.size() == 3);
        assertEquals("[Tax:c]", names(binder.getArticles()));
    }

    @Test
    public void anArticleIsAskedForSavedDeletedAndCleared() throws Exception {
        start(LOGIN, "$ADSITEM;1 => $ADSITEM;{id:1,name:'News',text:'full'}");
        login();
        server.push("$ADS;[{id:1,name:'News',text:'a'}]");
        waitUntil(() -> binder.getArticles().size() == 1);
        // getArticleById returns the stored article at once and also sends $ADSITEM. That reply
        // later replaces the text "a" with "full".
        assertEquals("a", binder.getArticleById(1).data.text);
        received("$ADSITEM;1");
        waitUntil(() -> binder.getArticles().get(0).data.text.equals("full"));
        // An unknown id returns null but is still requested.
        assertNull(binder.getArticleById(9));
        received("$ADSITEM;9");
        ArticleEntity e = new ArticleEntity();
        e.id = 5;
        e.name = "Own";
        // A locally saved article is kept alongside the received one.
        binder.saveArticle(new Article(e));
        assertEquals("[News:full, Own:null]", names(binder.getArticles()));
        // setTariff(1) removes the article with id 1, and clearAlerts then removes the rest.
        binder.setTariff(1);
        assertEquals("[Own:null]", names(binder.getArticles()));
        binder.clearAlerts();
        assertTrue(binder.getArticles().isEmpty());
    }

    @Test
    public void chatKeepsChannelsAndMessagesSendsAndLeaves() throws Exception {
        start(LOGIN);
        login();
        // The three messages go to channels 2, 0 and 1. Messages for channel 0 are listed under
        // the global channel "all" together with its own, giving [g, b].
        server.push("$CHANNELS;[{id:1,name:'all',type:'global'},{id:2,name:'team',type:'group'}]");
        server.push("$CHATMSG;{channel:2,author:'Ann',text:'t',time:3}");
        server.push("$CHATMSG;{channel:0,author:'Op',text:'b',time:2}");
        server.push("$CHATMSG;{channel:1,author:'Bob',text:'g',time:1}");
        ChatChannel[] all = new ChatChannel[1];
        // The one-element array lets the lambda keep the opened channel. The wait covers both the
        // channel list and its two messages arriving.
        waitUntil(() -> (all[0] = binder.openChannel("all")) != null && binder.getChatMessages(all[0]).size() == 2);
        assertEquals("[g, b]", texts(binder.getChatMessages(all[0])));
        ChatChannel team = binder.openChannel("team");
        assertEquals("[t]", texts(binder.getChatMessages(team)));
        assertNull(binder.openChannel("none"));
        ChatMessage m = new ChatMessage();
        m.text = "hi";
        // Sending on team emits $CHAT with channel id 2, the flag as 1 and the text, and appends
        // the message locally.
        binder.sendMessage(team, m, true);
        assertEquals("$CHAT;2;1;hi", received("$CHAT"));
        assertEquals("[t, hi]", texts(binder.getChatMessages(team)));
        // Leaving sends $LEAVECHANNEL. The channel is dropped later, so the test waits for
        // openChannel to return null.
        binder.leaveChannel(team);
        assertEquals("$LEAVECHANNEL;2", received("$LEAVECHANNEL"));
        waitUntil(() -> binder.openChannel("team") == null);
    }

    @Test
    public void profilesAreAskedForListedAndSelected() throws Exception {
        start("$GETPROFILES => $PROFILES;[{id:5,name:'Day'},{id:6,name:'Night'}]");
        binder.refreshProfile();
        received("$GETPROFILES");
        waitUntil(() -> binder.getProfiles().size() == 2);
        assertEquals("Night", binder.getProfiles().get(1).name);
        // selectProfile takes a list index: index 1 is Night, so its id 6 is sent.
        binder.selectProfile(1);
        assertEquals("$SETPROFILE;6", received("$SETPROFILE"));
    }

    @Test
    public void scheduledSendsGoAfterTheirIntervalAndResultsReachTheReceiver() throws Exception {
        // GETBAL answers 42 with no error; BAD answers error E1 and no payload.
        start("GETBAL => #{id};;42", "BAD => #{id};E1;");
        ResultReceiver r = new ResultReceiver(null) {
            protected void onReceiveResult(int code, Bundle data) {
                // Records the result code followed by the payload: success with 42 reads "042" and
                // the E1 failure reads "1".
                heard.add(code + data.getString("payload"));
            }
        };
        // The ping is due after 5000 ms and both tasks after 2000 ms, so only $NOW goes out at
        // once, as the next assertion checks.
        binder.sendToRecipientsMessage("$PING", 3, 5000);
        binder.scheduleTask("GETBAL", 2000, r);
        binder.scheduleTask("BAD", 2000, r);
        binder.sendMessage("$NOW");
        received("$NOW");
        assertEquals("[$NOW]", server.received().toString());
        idleFor(5);
        received("$PING");
        waitUntil(() -> heard.size() == 2);
        assertEquals("[042, 1]", heard.toString());
    }

    @Test
    public void navigationGoesToThePickUpThenTheDestination() throws Exception {
        start(LOGIN);
        login();
        // With no current order no activity starts.
        binder.startNavigation();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        server.push("$ORDER;{id:1,status:2,from:{street:'Lenina',house:'5'},to:{street:'Mira'}}");
        waitUntil(() -> service.getCurrentOrder() != null);
        // At status 2 the target is the pick-up, with street and house joined by ", " and
        // URL-encoded into a geo: query. At status 4 it is the destination.
        binder.startNavigation();
        assertEquals("geo:0,0?q=Lenina%2C%205", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        server.push("$ORDER;{id:1,status:4,from:{street:'Lenina',house:'5'},to:{street:'Mira'}}");
        waitUntil(() -> service.getCurrentOrder().getStatus() == 4);
        binder.startNavigation();
        assertEquals("geo:0,0?q=Mira", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void stopSessionLogsOutAndCloses() throws Exception {
        start(LOGIN);
        login();
        // stopSession sends $LOGOUT and clears both the logged-in state and the connection's
        // stored login.
        binder.stopSession();
        received("$LOGOUT");
        assertFalse(binder.isLoggedIn());
        assertNull(service.connection.getLogin());
    }

    @Test
    public void flagsNotificationsAndDisconnectAll() throws Exception {
        start(LOGIN);
        login();
        server.push("$ORDER;{id:1,status:2}");
        waitUntil(() -> service.getCurrentOrder() != null);
        binder.setPriority(2); // not riding: a message, shown while notifications are on
        binder.setNotifications(false);
        // With notifications off, this second call shows no toast, so the count stays at 1.
        binder.setPriority(2);
        assertEquals(1, ShadowToast.shownToastCount());
        binder.notifyReady();
        binder.checkUpdates();
        binder.setAutoMode(true);
        // After the three calls above, both showPreorder and checkUpdates are false and the
        // service is searching.
        assertFalse(service.showPreorder || service.checkUpdates);
        assertTrue(binder.isSearching());
        // disconnectAll sets the network state to 0 and closes the connection.
        binder.disconnectAll();
        assertEquals(0, binder.getNetworkState());
        assertFalse(service.connection.isOpen());
    }

    @Test
    public void cancelPendingCallbacksStopsTheFiscalTimeout() throws Exception {
        start();
        binder.addConnectionListener(callback(FiscalCallback.class));
        binder.setNotifyEnabled(5, true);
        received("$ORDERCHECK;5;0");
        // Cancelling pending callbacks before the roughly 20-second fiscal timeout means only one
        // call, carrying 5, is heard even after 21 seconds.
        binder.cancelPendingCallbacks(true);
        idleFor(21);
        assertEquals("[5]", heard.toString());
    }

    @Test
    public void eachListenerPairRegistersAndUnregisters() throws Exception {
        start();
        ProfileListener a = callback(ProfileListener.class);
        PromisedPaymentsCallback b = callback(PromisedPaymentsCallback.class);
        SkatRegionsCallback c = callback(SkatRegionsCallback.class);
        RateListener d = callback(RateListener.class);
        UpdateListener e = callback(UpdateListener.class);
        LocationCallback f = callback(LocationCallback.class);
        AlertListener g = callback(AlertListener.class);
        SkatStatusCallback h = callback(SkatStatusCallback.class);
        RegionCarsCallback i = callback(RegionCarsCallback.class);
        OrderCallback j = callback(OrderCallback.class);
        FiscalCallback k = callback(FiscalCallback.class);
        OrdersCallback l = callback(OrdersCallback.class);
        binder.addProfileListener(a);
        binder.addSessionListener(b);
        binder.addOrderListener(c);
        binder.addRateListener(d);
        binder.addUpdateListener(e);
        binder.addTimerListener(f);
        binder.addAlertListener(g);
        binder.addChatListener(h);
        binder.removeStateListener(i); // the region-cars pair's names are swapped: this one registers
        binder.addMessageListener(j);
        binder.addConnectionListener(k);
        binder.addLocationListener(l);
        assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1]", counts());
        binder.removeProfileListener(a);
        binder.removeSessionListener(b);
        binder.removeOrderListener(c);
        binder.removeRateListener(d);
        binder.removeUpdateListener(e);
        binder.removeTimerListener(f);
        binder.removeAlertListener(g);
        binder.removeChatListener(h);
        binder.addStateListener(i);
        binder.removeMessageListener(j);
        binder.removeConnectionListener(k);
        binder.removeLocationListener(l);
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", counts());
    }

    /**
     * The counts follow the registration order above; for example, the first, chatCallbacks, holds
     * the listener added by addProfileListener. Only commandCallbacks is a list itself, and the
     * others are reached through their list field.
     */
    String counts() {
        List<Integer> _counts = new ArrayList<>();
        for (RemoteCallbackList<?> r : new RemoteCallbackList<?>[]{service.chatCallbacks.list, service.promisedPaymentsCallbacks.list,
                service.regionsCallbacks.list, service.commandCallbacks, service.articlesCallbacks.list, service.locationCallbacks.list,
                service.taximeterCallbacks.list, service.statusCallbacks.list, service.regionCarsCallbacks.list,
                service.orderCallbacks.list, service.fiscalCallbacks.list, service.ordersCallbacks.list}) {
            _counts.add(r.getRegisteredCallbackCount());
        }
        return _counts.toString();
    }
}
