package com.netease.luobo.event;

/**
 * Posted after the current user follows or unfollows someone.
 */
public class FollowChangedEvent {
}
