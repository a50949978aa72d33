/*
 * Maps each remote resolution mode to the session frame type used to register a builder's fields.
 * FIELDS, SORT, FACET_SAMPLE, FACET and GROUPBY each pass their own request frame type to
 * session.registerFields.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.session.FrameType;
import com.bradato.lucene.session.RemoteFieldContext;
import com.bradato.lucene.session.Session;

/**
 * An enumeration of remote resolution modes for a field aggregation expression.
 */
public enum RemoteMode {
  /**
   * Keeps the default register, so no remote field context is created.
   */
  LOCAL_ONLY,
  FIELDS {
    @Override
    public RemoteFieldContext register(Session session, DocumentBuilder builder) {
      return session.registerFields(FrameType.FIELD_REQUEST, builder);
    }
  },
  SORT {
    @Override
    public RemoteFieldContext register(Session session, DocumentBuilder builder) {
      return session.registerFields(FrameType.SORT_REQUEST, builder);
    }
  },
  FACET_SAMPLE {
    @Override
    public RemoteFieldContext register(Session session, DocumentBuilder builder) {
      return session.registerFields(FrameType.FACET_SAMPLE_REQUEST, builder);
    }
  },
  FACET {
    @Override
    public RemoteFieldContext register(Session session, DocumentBuilder builder) {
      return session.registerFields(FrameType.FACET_REQUEST, builder);
    }
  },
  GROUPBY {
    @Override
    public RemoteFieldContext register(Session session, DocumentBuilder builder) {
      return session.registerFields(FrameType.GROUPBY_REQUEST, builder);
    }
  };

  /**
   * Default for modes that resolve locally; null means no remote registration.
   */
  public RemoteFieldContext register(Session session, DocumentBuilder builder) {
    return null;
  }
}
