/*
 * Sends chat messages and leaves channels through the service, keeping the local database in step
 * with what is sent.
 */
package su.zenlebex.client494_Bizon.service;

import java.util.Locale;

import su.zenlebex.client494_Bizon.model.ChatChannel;
import su.zenlebex.client494_Bizon.model.ChatMessage;

public class Chat {
    private final SkatService service;

    Chat(SkatService service) {
        this.service = service;
    }

    public void sendMessage(ChatChannel channel, ChatMessage message, boolean isNotification) {
        message.channelId = channel.getId();
        // A message whose time is still 0 is stamped with the current time before it is saved, so
        // the stored copy has a time.
        if (message.time == 0) message.time = System.currentTimeMillis();
        service.database.messages.save(message);
        // The flag goes as 1 or 0, so channel 5 with a plain message "hi" sends $CHAT;5;0;hi;
        // Locale.ENGLISH keeps the numbers in ASCII digits.
        service.send(String.format(Locale.ENGLISH, "$CHAT;%d;%d;%s", channel.getId(), isNotification ? 1 : 0, message.text));
    }

    public void leaveChannel(ChatChannel channel) {
        // The server is told first, and then the channel's local row is deleted.
        service.send("$LEAVECHANNEL;" + channel.getId());
        service.database.channels.delete(channel.getId());
    }
}
