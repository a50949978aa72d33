package com.bradato.platform.trigger;

import com.bradato.lucene.search.trigger.QueryTrigger;
import com.bradato.sdk.client.trigger.TriggerDefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The internal definition and compiled state of a trigger. This is intended internal use only
 * but must have the visibility {@code public} for serialization.
 *
 * @see com.bradato.sdk.client.trigger.TriggerDefinition
 */
public class TriggerRef implements Externalizable {
  protected String name;
  protected String entity;
  protected int score;
  protected QueryTrigger trigger;

  public TriggerRef() {
  }

  public TriggerRef(final TriggerDefinition info, final QueryTrigger trigger) {
    name = resolve(info.getName());
    entity = resolve(info.getEntity());
    score = info.getScore();
    this.trigger = trigger;
  }

  /**
   * Returns the field to use for entity score or null. Only returns a non-null value
   * when an entity name exists and the input begins with <code>*</code>.
   * The value <code>*_score</code> is typical use, in which case the value
   * returned would be <code>entity_score</code> (for the <code>entity</code> entity).
   *
   * @param fieldName A wildcard field name - must begin with <code>*</code>.
   * @return The field to store the score for the entity.
   */
  public String getEntityScoreField(final String fieldName) {
    // E.g. entity "acme" with "*_score" gives "acme_score"; without a leading '*' or an entity, no
    // field.
    if(entity != null && fieldName.length() != 0 && fieldName.charAt(0) == '*')
      return entity + fieldName.substring(1);
    return null;
  }

  /*
   * Resolves undefined values to null.
   */
  private static String resolve(final String value) {
    // Null and empty both mean undefined, matching writeExternal, which writes null as an empty
    // string.
    return value != null && value.length() != 0 ? value : null;
  }
  
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    name = resolve(in.readUTF());
    entity = resolve(in.readUTF());
    score = in.readInt();
    trigger = (QueryTrigger)in.readObject();
  }

  public void writeExternal(final ObjectOutput out) throws IOException {
    // writeUTF cannot take null, so null is written as empty and read back as null.
    out.writeUTF(name != null ? name : "");
    out.writeUTF(entity != null ? entity : "");
    out.writeInt(score);
    out.writeObject(trigger);
  }
}
