package com.bradato.platform.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that keeps the most recent log messages in memory so that they can be shown
 * through the logging API. The messages are shared by all instances of the appender.
 */
public class RecentMessagesAppender extends AppenderSkeleton {

  /** The number of messages kept; older ones are dropped first. */
  public static final int MAX_MESSAGES = 100;

  /**
   * The deque is static, so all appenders share it. Every access goes through a lock on the deque.
   */
  private static final Deque<String> messages = new ArrayDeque<String>(MAX_MESSAGES);

  /**
   * @return the kept messages, oldest first
   */
  public static List<String> getRecentMessages() {
    synchronized (messages) {
      // Callers get a copy taken under the lock, so they can iterate over it without holding the
      // lock.
      return new ArrayList<String>(messages);
    }
  }

  @Override
  protected void append(LoggingEvent event) {
    StringBuilder sb = new StringBuilder();
    Layout layout = getLayout();
    if (layout != null) {
      sb.append(layout.format(event));
      // When the layout leaves out throwables, the stack trace lines are added here so they are
      // kept with the message.
      if (layout.ignoresThrowable() && event.getThrowableStrRep() != null) {
        for (String line : event.getThrowableStrRep()) {
          sb.append(line).append('\n');
        }
      }
    } else {
      sb.append(event.getLevel()).append(' ').append(event.getLoggerName()).append(" - ")
        .append(event.getRenderedMessage());
    }
    synchronized (messages) {
      // The oldest message is dropped before adding, so at most MAX_MESSAGES are kept; the 101st
      // message drops the first.
      if (messages.size() >= MAX_MESSAGES) {
        messages.removeFirst();
      }
      messages.addLast(sb.toString());
    }
  }

  @Override
  public void close() {
    // Closing keeps the shared messages, which other appenders may still add to.
    closed = true;
  }

  @Override
  public boolean requiresLayout() {
    // Without a layout, the plain level, logger and message form below is used.
    return false;
  }
}
