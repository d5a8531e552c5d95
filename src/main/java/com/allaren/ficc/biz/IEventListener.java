package com.allaren.ficc.biz;

/**
 * Holds the Umeng event name (or prefix) that a view reports when it is tapped.
 */
public interface IEventListener {

	public String getEvent();

	public void setEvent(String event);
}
