/*
 * Room data access for the messages table: reads newest-first by timestamp, inserts that replace
 * rows on key conflict, deletes by conversation or message, and a trim that keeps only each
 * conversation's newest rows.
 */
package com.android.qwx.qxim.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.android.qwx.qxim.data.model.Message;

import java.util.List;

/**
 * 消息数据访问接口
 */
@Dao
public interface MessageDao {

    @Query("SELECT * FROM messages WHERE chat_id = :chatId ORDER BY timestamp DESC LIMIT :limit")
    List<Message> getMessages(String chatId, int limit);

    /**
     * Offset paging, newest first; for example, offset 30 with pageSize 30 returns the 31st to
     * 60th newest messages.
     */
    @Query("SELECT * FROM messages WHERE chat_id = :chatId ORDER BY timestamp DESC LIMIT :pageSize OFFSET :offset")
    List<Message> getMessagesPaging(String chatId, int offset, int pageSize);

    @Query("SELECT * FROM messages WHERE message_id = :messageId")
    Message getMessageById(String messageId);

    /**
     * REPLACE overwrites a row that conflicts on a key, so re-caching the same message updates it
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Message message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Message> messages);

    @Query("DELETE FROM messages WHERE chat_id = :chatId")
    void deleteByChatId(String chatId);

    @Query("DELETE FROM messages WHERE message_id = :messageId")
    void deleteByMessageId(String messageId);

    /**
     * Deletes every row of the chat whose id is not among the keepCount newest; for example, 35
     * rows with keepCount 30 loses the 5 oldest.
     */
    @Query("DELETE FROM messages WHERE chat_id = :chatId AND id NOT IN (SELECT id FROM messages WHERE chat_id = :chatId ORDER BY timestamp DESC LIMIT :keepCount)")
    void keepRecentMessages(String chatId, int keepCount);

    @Query("SELECT COUNT(*) FROM messages WHERE chat_id = :chatId")
    int getMessageCount(String chatId);
    
    /**
     * Both IDs must match, and callers treat any count above zero as present.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chat_id = :chatId AND message_id = :messageId")
    int checkMessageExists(String chatId, String messageId);
}
