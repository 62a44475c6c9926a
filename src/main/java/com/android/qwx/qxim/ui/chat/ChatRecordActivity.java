/*
 * Shows a paged history of one chat's messages, fetched 10 at a time from the server using the
 * chat id and group flag from the launching intent. Each response is turned into Message objects
 * by convertToMessage, then filtered on the client by the selected type tab and the search
 * keywords before it refills the shared messageList that the adapter displays. Tab changes,
 * searches and the previous/next buttons each reset or move currentPage and call loadMessageList
 * again, and loadSeq lets only the latest request update the screen. Search mode, opened from the
 * toolbar menu, swaps the tab strip for the search box.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Message;
import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.android.qwx.qxim.ui.chat.adapter.ChatRecordAdapter;
import com.android.qwx.qxim.utils.UiToast;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 聊天信息页面 - 展示所有消息
 */
public class ChatRecordActivity extends AppCompatActivity {
    private static final String TAG = "ChatRecordActivity";
    
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private RecyclerView messageRecyclerView;
    private EditText searchEditText;
    private View searchContainer;
    private View paginationContainer;
    
    private ChatRecordAdapter messageAdapter;
    /**
     * Shared with the adapter, which receives this same list in setupRecyclerView; it is cleared
     * and refilled in place, so notifyDataSetChanged must follow each change.
     */
    private List<Message> messageList = new ArrayList<>();
    
    private String chatId;
    private String chatName;
    private boolean isGroup;
    private boolean isSearchMode = false;
    
    // 分页
    private int currentPage = 1;
    /**
     * Derived from the server's total count in each successful response; until then it stays 1, so
     * the next-page button does nothing before the first load.
     */
    private int totalPages = 1;
    private int totalCount = 0;
    // 最近一次请求的序号，用于丢弃过期的响应
    private int loadSeq = 0;
    
    // 消息类型
    private static final String[] MESSAGE_TYPES = {"all", "text", "image", "video", "file", "voice", "emoji", "location", "contact"};
    /**
     * Parallel to MESSAGE_TYPES: index i gives the tab label for the type key at the same index,
     * and setupTabs relies on both arrays having equal length.
     */
    private static final String[] MESSAGE_TYPE_NAMES = {"全部", "文本", "图片", "视频", "文件", "语音", "表情", "位置", "联系人"};
    
    // 当前选中的消息类型
    private String currentType = "all";
    /**
     * Empty means no text filter; it is set only by performSearch, trimmed, and cleared when
     * search mode is closed.
     */
    private String searchKeywords = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_record);
        
        // 获取intent参数
        Intent intent = getIntent();
        // chat_id and is_group are sent as the request's contact id and group flag; a missing
        // is_group counts as a one-to-one chat.
        chatId = intent.getStringExtra("chat_id");
        chatName = intent.getStringExtra("chat_name");
        isGroup = intent.getBooleanExtra("is_group", false);
        
        // Order matters: views must be found before the toolbar, tabs and list are set up, and the
        // adapter must exist before the first load, whose callback calls notifyDataSetChanged on
        // it.
        initViews();
        setupToolbar();
        setupTabs();
        setupRecyclerView();
        loadMessageList();
    }
    
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tab_layout);
        messageRecyclerView = findViewById(R.id.rv_messages);
        searchEditText = findViewById(R.id.et_search);
        searchContainer = findViewById(R.id.search_container);
        paginationContainer = findViewById(R.id.pagination_container);
        
        // 隐藏搜索框（默认不显示）
        searchContainer.setVisibility(View.GONE);
    }
    
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("聊天信息");
        }
    }
    
    private void setupTabs() {
        // 添加Tab项
        for (int i = 0; i < MESSAGE_TYPE_NAMES.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(MESSAGE_TYPE_NAMES[i]);
            // The tag carries the type key that onTabSelected compares with currentType and that
            // shouldShowMessage matches against.
            tab.setTag(MESSAGE_TYPES[i]);
            tabLayout.addTab(tab);
        }
        
        // 默认选中全部
        tabLayout.selectTab(tabLayout.getTabAt(0));
        
        // Tab选择监听
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String type = (String) tab.getTag();
                // Selecting the type already in use does not reload.
                if (!currentType.equals(type)) {
                    currentType = type;
                    // A new type starts again from the first page.
                    currentPage = 1;
                    // 切换类型时清空数据，避免显示不符合新类型的旧消息
                    messageList.clear();
                    messageAdapter.notifyDataSetChanged();
                    loadMessageList();
                }
            }
            
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
    
    private void setupRecyclerView() {
        messageAdapter = new ChatRecordAdapter(this, messageList);
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        messageRecyclerView.setAdapter(messageAdapter);
    }
    
    private void loadMessageList() {
        ApiService apiService = ApiClient.createService(ApiService.class);
        
        ApiService.GetMessageListRequest request = new ApiService.GetMessageListRequest();
        request.toContactId = chatId;
        request.is_group = isGroup ? 1 : 0;
        // 以偏移量作为last_id
        request.last_id = (currentPage - 1) * 10;
        request.page = currentPage;
        // The size 10 must match the 10 used for last_id above and in the totalPages calculation
        // in onResponse; for page 3, last_id = (3 - 1) * 10 = 20.
        request.limit = 10;
        // Each call bumps loadSeq and keeps its own copy; a callback whose seq no longer equals
        // loadSeq belongs to a superseded request and is ignored, for example a page-2 response
        // arriving after a tab switch has issued request 3.
        final int seq = ++loadSeq;
        
        apiService.getMessages(request).enqueue(new Callback<ApiService.ApiResponse<List<ApiService.MessageItem>>>() {
            @Override
            public void onResponse(Call<ApiService.ApiResponse<List<ApiService.MessageItem>>> call,
                                 Response<ApiService.ApiResponse<List<ApiService.MessageItem>>> response) {
                if (seq != loadSeq) {
                    return;
                }
                // An HTTP error, an empty body or a non-zero code only shows a toast and leaves
                // the list and pagination as they were.
                if (response.isSuccessful() && response.body() != null && response.body().code == 0) {
                    List<ApiService.MessageItem> items = response.body().data;
                    totalCount = response.body().count;
                    // Example: count 25 gives ceil(25 / 10.0) = 3 pages; count 0 gives 0, which
                    // hides the pagination bar in updatePagination.
                    totalPages = (int) Math.ceil((double) totalCount / 10);
                    
                    // 上一页/下一页只显示当前页
                    messageList.clear();
                    
                    // 转换消息格式并过滤
                    for (ApiService.MessageItem item : items) {
                        // Filtering runs only over the 10 items the server returned, so with a
                        // type tab or keyword active a page can list fewer than 10 messages, or
                        // none, while totalPages still counts every message.
                        Message message = convertToMessage(item);
                        // 根据Tab类型和搜索关键词进行过滤
                        if (shouldShowMessage(message)) {
                            messageList.add(message);
                        }
                    }
                    
                    messageAdapter.notifyDataSetChanged();
                    updatePagination();
                } else {
                    UiToast.showShort(ChatRecordActivity.this, "加载消息失败");
                }
            }
            
            @Override
            public void onFailure(Call<ApiService.ApiResponse<List<ApiService.MessageItem>>> call, Throwable t) {
                if (seq != loadSeq) {
                    return;
                }
                // A network failure leaves the current list on screen.
                UiToast.showShort(ChatRecordActivity.this, "网络错误");
            }
        });
    }
    
    /**
     * 判断消息是否应该显示
     */
    private boolean shouldShowMessage(Message message) {
        // 根据Tab类型过滤，"全部"类型匹配所有消息
        String messageType = message.getMessageType();
        // currentType comes from the tab tags, and convertToMessage always sets a non-empty type,
        // defaulting to text.
        boolean matchesType = "all".equals(currentType) || currentType.equals(messageType);
        
        // 如果有搜索关键词，进一步过滤
        if (!TextUtils.isEmpty(searchKeywords)) {
            String content = message.getContent();
            if (content == null) {
                content = "";
            }
            // Case-insensitive substring match on the stored content: for image, video, emoji and
            // file items this is the placeholder label, and for voice it is the duration digits,
            // so keywords match those rather than the media URL.
            boolean matchesSearch = content.toLowerCase().contains(searchKeywords.toLowerCase());
            return matchesType && matchesSearch;
        }
        
        return matchesType;
    }
    
    /**
     * Maps one server item to a Message: ids, type, time and sender first, then content and
     * mediaUrl according to the type, so media items carry their URL in mediaUrl and a short label
     * in content.
     */
    private Message convertToMessage(ApiService.MessageItem item) {
        Message message = new Message();
        
        // 保存数据库主键
        if (item.id != null && !item.id.trim().isEmpty()) {
            message.setMessageId(item.id);
        }
        
        // 优先使用 msg_id（服务器消息ID），如果 msg_id 为空则使用 id（数据库主键）
        if (item.msg_id != null && !item.msg_id.trim().isEmpty()) {
            // setId prefers msg_id and falls back to the database id, while setMessageId holds the
            // database id whenever it is non-blank.
            message.setId(item.msg_id);
        } else if (item.id != null && !item.id.trim().isEmpty()) {
            message.setId(item.id);
        }
        
        // 确保消息类型不为空，默认使用 "text"
        String messageType = (item.type != null && !item.type.isEmpty()) ? item.type : "text";
        message.setMessageType(messageType);
        // 无发送时间时使用当前时间
        message.setTimestamp(item.sendTime > 0 ? item.sendTime : System.currentTimeMillis());
        message.setGroup(isGroup);
        
        // 设置发送者信息（确保没有空值）
        if (item.fromUser != null) {
            // 优先使用 realname，如果为空则使用 nickname
            String senderName = item.fromUser.realname;
            // A null or empty realname falls back to nickname; if both are null the unknown-user
            // label is used, while an empty realname with a null nickname stays empty.
            if ((senderName == null || senderName.isEmpty()) && item.fromUser.nickname != null) {
                senderName = item.fromUser.nickname;
            }
            message.setSenderName(senderName != null ? senderName : "未知用户");
            String avatar = item.fromUser.getAvatar();
            message.setSenderAvatar(avatar != null ? avatar : "");
        } else {
            // 无 fromUser 信息时设置默认值
            message.setSenderName("未知用户");
            message.setSenderAvatar("");
        }
        
        String content = item.content != null ? item.content : "";
        
        // 根据消息类型设置内容和媒体URL
        if ("voice".equals(item.type)) {
            // 语音消息：content存储URL，需要从extendsData获取duration
            String duration = "0";
            if (item.extendsData != null && item.extendsData.duration != null) {
                // extendsData.duration是Double类型，转换为int
                double durationValue = item.extendsData.duration;
                // Example: 2.5 rounds to 3 and 0.4 rounds to 0, which the next check raises to 1
                // so a short clip never shows 0 seconds; a null duration keeps the string 0.
                int durationInt = (int) Math.round(durationValue);
                // 确保大于0（如果四舍五入后为0但原值大于0，则设为1）
                if (durationInt <= 0 && durationValue > 0) {
                    durationInt = 1;
                }
                duration = String.valueOf(durationInt);
            }
            message.setMediaUrl(content); // 保存URL到mediaUrl字段
            message.setContent(duration); // content字段存储duration
            try {
                message.setVoiceDuration(Integer.parseInt(duration)); // 设置语音时长
            } catch (NumberFormatException e) {
                message.setVoiceDuration(0);
            }
        } else if ("image".equals(item.type)) {
            // 图片消息
            message.setMediaUrl(content); // 保存URL到mediaUrl字段
            message.setContent("[图片]");
        } else if ("video".equals(item.type)) {
            // 视频消息
            message.setMediaUrl(content); // 保存URL到mediaUrl字段
            message.setContent("[视频]");
        } else if ("file".equals(item.type)) {
            // 文件消息
            if (item.fileName != null && !item.fileName.isEmpty()) {
                message.setContent("[文件] " + item.fileName);
            } else {
                message.setContent("[文件]");
            }
            message.setMediaUrl(content); // 保存URL到mediaUrl字段
        } else if ("location".equals(item.type)) {
            // 位置消息
            message.setContent(content); // 保存位置信息到content字段
        } else if ("emoji".equals(item.type)) {
            // 表情消息
            message.setMediaUrl(content);
            message.setContent("[表情]");
        } else if ("contact".equals(item.type)) {
            // 联系人消息
            message.setContent(content); // 保存联系人信息到content字段
        } else if ("text".equals(item.type)) {
            // 文本消息：content字段存储文本内容
            message.setContent(content);
        } else {
            // 其他消息类型，解码HTML实体
            content = decodeChineseEntities(content);
            // Location, contact and text keep the raw content; only types not listed above pass
            // through decodeChineseEntities.
            message.setContent(content);
        }
        
        return message;
    }
    
    /**
     * 解码HTML实体和Unicode转义序列（中文汉字）
     * 处理常见的HTML实体（如 &nbsp;, &amp; 等）和Unicode实体（如 &#x5458;）
     */
    private String decodeChineseEntities(String text) {
        // Named entities are replaced first, then hex and finally decimal numeric references, each
        // pass working on the previous pass's output; null or empty input is returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // 先处理常见的HTML实体
        text = text.replace("&nbsp;", " ");
        text = text.replace("&lt;", "<");
        text = text.replace("&gt;", ">");
        // "&amp;" is replaced before the numeric passes, so "&amp;#20013;" first becomes
        // "&#20013;" and is then decoded again into a character.
        text = text.replace("&amp;", "&");
        text = text.replace("&quot;", "\"");
        text = text.replace("&#39;", "'");
        
        // 处理十六进制Unicode实体（如 &#x5458;）
        Pattern hexPattern = Pattern.compile("&#x([0-9a-fA-F]+);?");
        // The trailing semicolon is optional, so both "&#x41" and "&#x41;" become A.
        Matcher matcher = hexPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // A value too large for int or above the Unicode maximum makes parseInt or
            // Character.toChars throw; skipping appendReplacement leaves that match in the output,
            // because the next appendReplacement or appendTail copies everything after the last
            // replacement.
            try {
                int codePoint = Integer.parseInt(matcher.group(1), 16);
                char[] chars = Character.toChars(codePoint);
                // quoteReplacement stops a decoded $ or backslash from being read as a group
                // reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(new String(chars)));
            } catch (Exception e) {
                // 如果解析失败，保持原样
            }
        }
        matcher.appendTail(sb);
        text = sb.toString();
        
        // 处理十进制Unicode实体（如 &#20013;）
        Pattern decPattern = Pattern.compile("&#([0-9]+);?");
        // This pass runs on the hex pass's output, so "&#x26;#65;" first becomes "&#65;" and then
        // "A".
        matcher = decPattern.matcher(text);
        sb = new StringBuffer();
        while (matcher.find()) {
            try {
                int codePoint = Integer.parseInt(matcher.group(1));
                char[] chars = Character.toChars(codePoint);
                matcher.appendReplacement(sb, Matcher.quoteReplacement(new String(chars)));
            } catch (Exception e) {
                // 如果解析失败，保持原样
            }
        }
        matcher.appendTail(sb);
        text = sb.toString();
        
        return text;
    }
    
    private void updatePagination() {
        // The bar shows only with at least two pages; with one page or none the previous/next
        // buttons are hidden.
        if (totalPages > 1) {
            paginationContainer.setVisibility(View.VISIBLE);
        } else {
            paginationContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Entering search mode only shows and focuses the box without reloading; leaving it clears the
     * keywords and reloads page 1 with the tab type chosen before, and the old list stays visible
     * until the response arrives.
     */
    private void toggleSearchMode() {
        isSearchMode = !isSearchMode;
        
        if (isSearchMode) {
            // 显示搜索框，隐藏Tab
            searchContainer.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            searchEditText.requestFocus();
        } else {
            // 隐藏搜索框，显示Tab
            searchContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            searchKeywords = "";
            searchEditText.setText("");
            currentPage = 1;
            loadMessageList();
        }
    }
    
    private void performSearch() {
        // Trimming means input of only spaces clears the text filter; the type from the selected
        // tab still applies even though the tabs are hidden.
        searchKeywords = searchEditText.getText().toString().trim();
        currentPage = 1;
        // 清空列表，重新加载和过滤
        messageList.clear();
        messageAdapter.notifyDataSetChanged();
        loadMessageList();
    }
    
    private void goToPreviousPage() {
        // Pages run from 1 to totalPages; the list is not cleared here, so the previous page stays
        // until the new response replaces it.
        if (currentPage > 1) {
            currentPage--;
            loadMessageList();
        }
    }
    
    private void goToNextPage() {
        if (currentPage < totalPages) {
            currentPage++;
            loadMessageList();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_record_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // home is the toolbar's up arrow enabled in setupToolbar.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_search) {
            toggleSearchMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    // 供XML布局调用的点击方法
    public void onSearchClick(View view) {
        // The layout refers to these click handlers by name, so they must stay public and keep
        // their single View parameter.
        performSearch();
    }
    
    public void onPreviousPageClick(View view) {
        goToPreviousPage();
    }
    
    public void onNextPageClick(View view) {
        goToNextPage();
    }
}
