package com.bradato.sdk.esb;

/**
 * Id of a message within a named group of messages that the index applies together once the whole
 * group has arrived.
 */
public class GroupedMessageId extends MessageId {

    private static final long serialVersionUID = 6807226625287453658L;

    private final String groupId;

    /**
     * Id of the first message of a group.
     */
    public GroupedMessageId(String groupId) {
        // The first message of a group gets the single part 1, shown as e.g. "orders:1".
        this(groupId, new int[] {1});
    }

    public GroupedMessageId(String groupId, int[] parts) {
        super(parts);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public GroupedMessageId addChild() {
        // The cast holds because newInstance below always builds a GroupedMessageId.
        return (GroupedMessageId) super.addChild();
    }

    @Override
    public GroupedMessageId copy() {
        return (GroupedMessageId) super.copy();
    }

    @Override
    protected MessageId newInstance(int[] newParts) {
        // Keeps the group id on children and copies; the casts in addChild and copy rely on this
        // override.
        return new GroupedMessageId(groupId, newParts);
    }

    @Override
    public boolean equals(Object obj) {
        // The cast holds because super.equals only passes objects of the same class. Group ids
        // must match too, with null matching only null.
        return super.equals(obj) && (groupId == null ? ((GroupedMessageId) obj).groupId == null
                : groupId.equals(((GroupedMessageId) obj).groupId));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + (groupId == null ? 0 : groupId.hashCode());
    }

    @Override
    public String toString() {
        return groupId + ":" + super.toString();
    }
}
