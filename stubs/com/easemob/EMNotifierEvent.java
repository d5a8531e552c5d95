// Stand-in for the Easemob IM SDK (com.easemob): one event of the in-memory IM replacement, a
// kind and its data (an EMMessage, or a List<EMMessage> for EventOfflineMessage). Not the
// maker's code.
package com.easemob;

public class EMNotifierEvent {

    public enum Event {
        EventNewMessage, EventNewCMDMessage, EventOfflineMessage, EventDeliveryAck, EventReadAck
    }

    private final Event event;
    private final Object data;

    /** Made by the stand-in's EMChatManager when it delivers. */
    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
