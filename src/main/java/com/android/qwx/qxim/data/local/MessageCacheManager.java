/*
 * Keeps a small per-conversation message cache in the Room database, capped at the newest
 * MAX_MESSAGES_PER_CHAT messages per chat. Writes and the callback-based reads go through one
 * single-thread executor, so they run one at a time in submission order, and each insert is
 * followed by a trim of that conversation. getCachedMessagesSync and messageExists instead run on
 * the caller's thread and report failure as null or false rather than through a callback.
 * Asynchronous results are delivered on the executor thread, not the main thread.
 */
package com.android.qwx.qxim.data.local;

import android.content.Context;
import android.util.Log;

import com.android.qwx.qxim.data.model.Message;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息缓存管理器
 * 用于管理本地消息缓存，提高消息加载速度
 */
public class MessageCacheManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    private static volatile MessageCacheManager instance;
    private final MessageDao messageDao;
    /**
     * One worker thread means the insert and trim of one call finish before the next task starts,
     * and a read queued after a write sees that write.
     */
    private final ExecutorService executor;
    private static final int MAX_MESSAGES_PER_CHAT = 30; // 每个会话最多缓存30条消息
    
    private MessageCacheManager(Context context) {
        messageDao = AppDatabase.getInstance(context).messageDao();
        executor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * 获取单例实例
     */
    public static MessageCacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageCacheManager.class) {
                if (instance == null) {
                    // The application context is kept so the singleton never holds an Activity.
                    // Contexts passed on later calls are ignored.
                    instance = new MessageCacheManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    
    /**
     * 获取缓存的消息
     * @param chatId 会话ID
     * @param callback 回调接口
     */
    public void getCachedMessages(String chatId, CacheCallback<List<Message>> callback) {
        executor.execute(() -> {
            try {
                List<Message> messages = messageDao.getMessages(chatId, MAX_MESSAGES_PER_CHAT);
                // 倒序返回（数据库返回的是降序，需要反转）
                if (messages != null && !messages.isEmpty()) {
                    // The DAO returns newest first, so reversing gives oldest-first display order;
                    // for example, timestamps 300, 200, 100 become 100, 200, 300.
                    Collections.reverse(messages);
                }
                // Runs on the executor thread, so a caller that updates views must switch to the
                // main thread itself.
                callback.onSuccess(messages);
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }
    
    /**
     * 同步获取缓存的消息（在后台线程调用）
     */
    public List<Message> getCachedMessagesSync(String chatId) {
        // Runs directly on the caller's thread, outside the executor, so it can overlap queued
        // writes and must not be called on the main thread.
        try {
            List<Message> messages = messageDao.getMessages(chatId, MAX_MESSAGES_PER_CHAT);
            if (messages != null && !messages.isEmpty()) {
                Collections.reverse(messages);
                // 调试日志：显示读取的消息列表
                android.util.Log.d("MessageCache", "从缓存读取消息, chatId=" + chatId + ", count=" + messages.size());
                for (Message m : messages) {
                    // Content is cut to at most 30 characters for the log, and null content is
                    // shown as "null".
                    android.util.Log.d("MessageCache", "  msgId=" + m.getMessageId() + ", content=" + (m.getContent() != null ? m.getContent().substring(0, Math.min(30, m.getContent().length())) : "null") + ", type=" + m.getMessageType() + ", time=" + m.getTimestamp());
                }
            } else {
                android.util.Log.d("MessageCache", "从缓存读取消息, chatId=" + chatId + ", count=0");
            }
            return messages;
        } catch (Exception e) {
            android.util.Log.e("MessageCache", "读取缓存消息失败: " + e.getMessage());
            // Failure returns null, which callers can tell apart from an empty list.
            return null;
        }
    }
    
    /**
     * 缓存单条消息
     */
    public void cacheMessage(Message message) {
        // Messages without a chat ID are dropped, since the trim is keyed by chat.
        if (message == null || message.getChatId() == null) {
            return;
        }
        executor.execute(() -> {
            try {
                // With 30 messages cached, inserting a 31st makes the trim delete the oldest by
                // timestamp. If the new message is older than all 30, it is the one removed.
                messageDao.insert(message);
                // 清理旧消息，只保留最新的MAX_MESSAGES_PER_CHAT条
                messageDao.keepRecentMessages(message.getChatId(), MAX_MESSAGES_PER_CHAT);
                // 调试日志
                android.util.Log.d("MessageCache", "缓存消息成功, msgId=" + message.getMessageId() + 
                    ", chatId=" + message.getChatId() + 
                    ", content=" + (message.getContent() != null ? message.getContent().substring(0, Math.min(30, message.getContent().length())) : "null"));
            } catch (Exception e) {
                android.util.Log.e("MessageCache", "缓存消息失败: " + e.getMessage());
            }
        });
    }
    
    /**
     * 批量缓存消息
     */
    public void cacheMessages(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        executor.execute(() -> {
            try {
                // Messages with a null chat ID are skipped, but they are still counted in the
                // success log.
                for (Message message : messages) {
                    if (message.getChatId() != null) {
                        messageDao.insert(message);
                    }
                }
                // 清理每个会话的旧消息
                Set<String> chatIds = new HashSet<>();
                // Collecting distinct chat IDs trims each conversation once, after all inserts are
                // done.
                for (Message message : messages) {
                    if (message.getChatId() != null) {
                        chatIds.add(message.getChatId());
                    }
                }
                for (String chatId : chatIds) {
                    messageDao.keepRecentMessages(chatId, MAX_MESSAGES_PER_CHAT);
                }
                android.util.Log.d("MessageCache", "批量缓存消息成功, count=" + messages.size());
            } catch (Exception e) {
                android.util.Log.e("MessageCache", "批量缓存消息失败: " + e.getMessage());
            }
        });
    }
    
    /**
     * 检查消息是否已存在
     */
    public boolean messageExists(String chatId, String messageId) {
        try {
            // Any exception also yields false, so a failed query looks the same as a missing
            // message.
            return messageDao.checkMessageExists(chatId, messageId) > 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检查消息是否已存在（异步）
     */
    public void checkMessageExists(String chatId, String messageId, CacheCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                boolean exists = messageDao.checkMessageExists(chatId, messageId) > 0;
                callback.onSuccess(exists);
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }
    
    /**
     * 清空某个会话的缓存
     */
    public void clearCache(String chatId) {
        executor.execute(() -> {
            try {
                // Removes every cached row for the chat. A failure is only printed, and no caller
                // is notified.
                messageDao.deleteByChatId(chatId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 缓存回调接口
     */
    public interface CacheCallback<T> {
        void onSuccess(T result);
        void onError(Exception e);
    }
}
