// Stand-in for the Easemob IM SDK (com.easemob): the listener that the in-memory IM replacement
// hands received messages to. Not the maker's code.
package com.easemob;

public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
