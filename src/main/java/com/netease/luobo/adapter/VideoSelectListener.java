/*
 * Single-method callback that receives a selected socket-entity Video.
 */
package com.netease.luobo.adapter;

import com.netease.luobo.socket.entity.Video;

public interface VideoSelectListener {
    public void onVideoSelected(Video video);
}
