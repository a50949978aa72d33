package com.bradato.sdk.esb;

/**
 * A message that may belong to a group of messages applied together.
 */
public interface GroupedMessage extends PlatformMessage {

    /**
     * @return the id within its group, or null when the message belongs to no group
     */
    GroupedMessageId getGroupedMessageId();

    /**
     * Each call to addMessageToGroup adds a child to this id, so its child count tells how many
     * messages joined the group.
     */
    void setGroupedMessageId(GroupedMessageId groupedMessageId);

    /**
     * Puts another message into this message's group, as a new child of this message's grouped id.
     */
    void addMessageToGroup(GroupedMessage message);
}
