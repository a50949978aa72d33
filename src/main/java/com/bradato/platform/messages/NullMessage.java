package com.bradato.platform.messages;

import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IndexMessage;

/**
 * A message carrying nothing, sent down the branches of a split that did not get the real message
 * so that the joiner of the branches knows the branch is complete, and to the index to complete a
 * message group.
 */
public class NullMessage extends IndexMessage implements GroupedMessage {
  private static final long serialVersionUID = 1L;

  private GroupedMessageId groupedMessageId;
  private boolean cyclicProof = false;

  public NullMessage() {
  }

  /**
   * Makes the null message standing for another message: it takes that message's client, id,
   * group id and metadata, but not its workflow queue.
   */
  public NullMessage(PlatformMessage source) {
    // Only the client id goes to the superclass. The workflow queue of the source is not carried
    // over.
    super(source.getClientId());
    setMessageId(source.getMessageId());
    // The group id is taken only from grouped sources. Otherwise it stays null.
    if (source instanceof GroupedMessage) {
      groupedMessageId = ((GroupedMessage) source).getGroupedMessageId();
    }
    // Source metadata is copied entry by entry into this message's own map. A source with null
    // metadata adds nothing.
    if (source.getMetadata() != null) {
      getMetadata().putAll(source.getMetadata());
    }
  }

  @Override
  public GroupedMessageId getGroupedMessageId() {
    return groupedMessageId;
  }

  @Override
  public void setGroupedMessageId(GroupedMessageId groupedMessageId) {
    this.groupedMessageId = groupedMessageId;
  }

  @Override
  public void addMessageToGroup(GroupedMessage message) {
    // The added message gets a child of this message's group id. If this message has no group id,
    // the added message's id is set to null, replacing any it had.
    message.setGroupedMessageId(groupedMessageId == null ? null : groupedMessageId.addChild());
  }

  /**
   * @return true if the message may pass a component that would form a cycle, because the branch
   *         it closes loops back
   */
  public boolean isCyclicProof() {
    return cyclicProof;
  }

  public void setCyclicProof(boolean cyclicProof) {
    this.cyclicProof = cyclicProof;
  }

  @Override
  public NullMessage clone() {
    return (NullMessage) super.clone();
  }
}
