package com.netease.pushservice.event;

/**
 * Stand-in for the maker's push SDK (can't be had): the service events an app can listen for.
 */
public enum EventType {
    SERVICE_CONNECT
}
