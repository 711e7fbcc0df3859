/*
 * Declares the service calls that clients make without RemoteException in their signatures: reads
 * of orders, regions, chat, articles and profiles, listener registration, and commands that the
 * tests show going out as server lines.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.ResultReceiver;

import java.util.List;

import su.zenlebex.client494_Bizon.model.Article;
import su.zenlebex.client494_Bizon.model.ChatChannel;
import su.zenlebex.client494_Bizon.model.ChatMessage;
import su.zenlebex.client494_Bizon.model.GlobalExtra;
import su.zenlebex.client494_Bizon.model.Order;
import su.zenlebex.client494_Bizon.model.PendingOrder;
import su.zenlebex.client494_Bizon.model.Profile;
import su.zenlebex.client494_Bizon.model.Region;

/**
 * The binder's calls that do not go through RemoteException.
 */
public interface SkatServiceInterface {
    void removeProfileListener(ProfileListener _callback);
    void disconnect();
    /**
     * In the tests, offers (status 0 or 1) are listed in arrival order, and an id sent again keeps
     * its first place but takes its newest status.
     */
    List<Order> getPendingOrders();
    void cancelPendingCallbacks(boolean all);
    List<Region> getRegions();
    List<ChatMessage> getChatMessages(ChatChannel channel);
    void leaveChannel(ChatChannel channel);
    void sendMessage(ChatChannel channel, ChatMessage message, boolean isNotification);
    void setLimit(int orderId);
    void removeSessionListener(PromisedPaymentsCallback _callback);
    Order getCurrentOrder();
    void sync();
    void setNotifyEnabled(int orderId, boolean cash);
    List<Article> getArticles();
    ChatChannel openChannel(String channelName);
    /**
     * The tests show setVolume(id) rejecting that offered order, sending $RJCT;id;MANUAL.
     */
    void setVolume(int orderId);
    void addChatListener(SkatStatusCallback _callback);
    void addProfileListener(ProfileListener _callback);
    /**
     * With 2.5.0 from the login answer, this holds for 2.5.0 and 2.4.10 but not for 2.5.1.
     */
    boolean hasLogin(String version);
    void setSilent(boolean value);
    void setPriority(int orderId);
    Article getArticleByName(String name);
    Article getArticleById(int _id);
    List<Profile> getProfiles();
    /**
     * Feature names match whole: with "rq.a,cmd.b", "cmd.b" is on but "rq" is off.
     */
    boolean isFeatureEnabled(String feature);
    void setDistance(int distance);
    void setLanguage(String name);
    void saveArticle(Article article);
    void clearAlerts();
    void removeRateListener(RateListener listener);
    void refreshProfile();
    List<String> getFavourites();
    void sendToRecipientsMessage(String _message, int _code, long _intervalMs);
    void startNavigation();
    void selectProfile(int _position);
    long scheduleTask(String action, int interval, ResultReceiver receiver);
    void cancelAll(int _orderId);
    void stopSession();
    boolean isSearching();
    /**
     * Sends "$" plus the namespace and the args, joined by ';', so ("PING", {a, b}) sends
     * $PING;a;b.
     */
    void sendPing(String namespace, String[] args);
    List<GlobalExtra> getGlobalExtras();
    void setAutoMode(boolean isEnabled);
    void setTariff(int articleId);
    int getAppVersion();
    boolean isConnected();
    /**
     * The line goes out as given, such as $RAW;1.
     */
    void sendMessage(String line);
    boolean isLoggedIn();
    Order getLastOrder();
    /**
     * The tests show this as seconds left on the order's countdown: 300 right after a 5-minute
     * confirm and 240 a minute later.
     */
    int getVersion();
    PendingOrder getPendingById(int orderId);
    void disconnectAll();
    String getLabel(int value);
    PendingOrder getPendingOrder();
    /**
     * In the tests, setSlot(4) sends $CARLS;4.
     */
    void setSlot(int content);
}
