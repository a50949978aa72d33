/*
 * Turns each system event into a JMX notification and broadcasts it to registered listeners,
 * packing the event fields into an ordered map that becomes the notification's user data. One
 * shared atomic counter supplies each notification's sequence number and is also the event count
 * exposed through the MXBean interface. As a result, the count rises by one on every publish call.
 */
package com.bradato.platform.util;

import com.bradato.sdk.event.SystemEvent;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * {@link SystemEventPublisher} implementation which publishes the events
 * as JMX {@link Notification}s.
 *
 */
public class JMXNotificationSystemEventPublisher extends NotificationBroadcasterSupport implements SystemEventPublisher, JMXNotificationSystemEventPublisherMXBean {

	/**
	 * Starts at 0, so incrementAndGet gives the first notification sequence number 1, and
	 * getEventCount returns the last number handed out.
	 */
	private AtomicLong sequenceNumber = new AtomicLong();
	
	/* (non-Javadoc)
	 * @see com.bradato.platform.util.SystemEventPublisher#publishSystemEvent(com.bradato.sdk.event.SystemEvent)
	 */
	@Override
	public void publishSystemEvent(SystemEvent event) {
		// The event's subsystem is used as the notification type, while getNotificationInfo
		// advertises "com.bradato.event". Listeners filtering on type see the subsystem value.
		Notification n = new Notification(event.getSubsystem(), this, this.sequenceNumber.incrementAndGet(), System.currentTimeMillis(), event.getDescription());
		
		// Insertion order puts the fixed keys first and the metadata after them, so listeners see
		// a stable key order.
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("id", event.getId());
		map.put("severity", event.getSeverity().toString());
		map.put("date", new Date(event.getDate()));
		map.put("message", event.getDescription());
		map.put("sourceNodeset", event.getNodeset());
		map.put("subsystem", event.getSubsystem());
		for(Map.Entry<String, String> entry : event) {
			// The "metadata." prefix keeps metadata keys from overwriting fixed keys such as id or
			// severity; a metadata key "host" is stored as "metadata.host".
			map.put("metadata." + entry.getKey(), entry.getValue());
		}
		
		n.setUserData(map);
		
		sendNotification(n);
	}
	
	/* (non-Javadoc)
	 * @see javax.management.NotificationBroadcasterSupport#getNotificationInfo()
	 */
	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		String types[] = {"com.bradato.event"};
		String name = Notification.class.getName();
		String description = "AIE System Event";
		MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
		return new MBeanNotificationInfo[] {info};
	}

	/* (non-Javadoc)
	 * @see com.bradato.platform.util.JMXNotificationSystemEventPublisherMXBean#getEventCount()
	 */
	@Override
	public long getEventCount() {
		return sequenceNumber.get();
	}
}
