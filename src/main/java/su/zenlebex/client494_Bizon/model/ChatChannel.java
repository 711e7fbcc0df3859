/*
 * Read-only model over a channel row that gives its id and type. MessageDao uses the id to select
 * the channel's messages.
 */
package su.zenlebex.client494_Bizon.model;

import db.ChatChannelEntity;

public class ChatChannel {
    private final ChatChannelEntity data;

    public ChatChannel(ChatChannelEntity data) {
        this.data = data;
    }

    public int getId() {
        return data.id;
    }

    public String getType() {
        return data.type;
    }
}
