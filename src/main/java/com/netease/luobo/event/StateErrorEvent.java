package com.netease.luobo.event;

/**
 * Posted when the server answers state 108: the login has expired.
 */
public class StateErrorEvent {
}
