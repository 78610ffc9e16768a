package com.netease.pushservice.event;

/**
 * Stand-in for the maker's push SDK (can't be had): the answer to a push call.
 */
public interface EventHandler {

    void processEvent(Event event);
}
