/*
 * Saves a run of follow notices and one system notice, then reads them back by page and type. The
 * checks cover order, page size, the copied fields and the read flag.
 */
package com.netease.luobo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.luobo.entity.NoticeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeMessageDaoTest {
    /**
     * Builds a notice whose sender name is "n" plus the id and whose time grows with the id, so
     * sender 25 at 25000 is the newest.
     */
    private static NoticeMessage.Item item(int senderId, String message, long time) {
        NoticeMessage.Item item = new NoticeMessage.Item();
        item.setSenderId(senderId);
        item.setSender("n" + senderId);
        item.setMessage(message);
        item.setCreate_time(time);
        return item;
    }

    @Test
    public void keptNoticesComeBackNewestFirstInPagesOfTwentyPerType() {
        List<NoticeMessage.Item> follows = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            follows.add(item(i, "it's follow " + i, 1000L * i));
        }
        // Type 1 gets 25 notices, one page and five more; type 0 gets a single notice so the two
        // types can be told apart.
        new NoticeMessageDao().saveItems(follows, 1);
        new NoticeMessageDao().saveItems(Collections.singletonList(item(99, "system", 5L)), 0);

        NoticeMessageDao dao = new NoticeMessageDao();
        // loadPage takes the page number first and the type second; page 1 of type 1 holds senders
        // 25 down to 6.
        List<NoticeMessage.Item> first = dao.loadPage(1, 1);
        assertEquals(20, first.size());
        assertEquals(25, first.get(0).getSenderId());
        assertEquals("it's follow 25", first.get(0).getMessage());
        assertEquals("n25", first.get(0).getSender());
        assertEquals(25000L, first.get(0).getCreate_time());
        assertTrue(first.get(0).isReaded());
        // Page 2 holds the five left over, senders 5 down to 1, so its index 4 is sender 1.
        assertEquals(5, dao.loadPage(2, 1).size());
        assertEquals(1, dao.loadPage(2, 1).get(4).getSenderId());
        assertEquals("system", dao.loadPage(1, 0).get(0).getMessage());
        first.addAll(0, follows); // MyMessageFragment puts the new notices before a loaded page
    }
}
