/*
 * Chat item of type SUSBS_INVITATION with no payload, shown as a subscribe button row.
 */
package ru.ok.streamer.ui.comments;

import ru.ok.streamer.chat.message.Message2;

public class InviteItem extends Message2 {

    public InviteItem() {
        super("SUSBS_INVITATION", nextSeq());
    }
}
