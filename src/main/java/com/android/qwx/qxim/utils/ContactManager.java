/*
 * Loads the user's contacts from the contact-list API through Retrofit and hands them to callers
 * as ContactInfo objects via OnContactsLoadedListener. getAllContacts is the single network path:
 * it enqueues the request, optionally drops group entries, maps each UserItem and reports either
 * the list or one failure message. Search and lookup by id reuse it and filter the full list on
 * the client, so each call issues a fresh request and nothing is cached. Results and failures
 * arrive asynchronously, except that an exception while building the request is reported before
 * getAllContacts returns.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;

import com.android.qwx.qxim.network.ApiClient;
import com.android.qwx.qxim.network.ApiService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 联系人管理器
 * 使用联系人列表API获取联系人和群组信息
 */
public class ContactManager {
    private static final String TAG = "ContactManager";
    private static ContactManager instance;
    
    private Context context;
    private Gson gson;
    
    /**
     * 联系人信息模型
     */
    public static class ContactInfo {
        public String id;
        public String displayName;
        public String realname;
        public String avatar;
        public int is_group; // 0=私聊, 1=群聊
        public String account;
        public String email;
        public int sex;
        public String motto;
        public String remark;
        public int role;
        public String name_py;
        
        public ContactInfo() {}
        
        /**
         * Leaves the other fields at Java defaults: null strings and zero numbers.
         */
        public ContactInfo(String id, String displayName, String avatar) {
            this.id = id;
            this.displayName = displayName;
            this.avatar = avatar;
        }
        
        /**
         * 将ContactInfo转换为JSON字符串，用于消息卡片
         */
        public String toJsonString() {
            // Uses the public field names as keys, including displayName and name_py, with sex,
            // role and is_group written as numbers.
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("displayName", displayName);
            json.addProperty("realname", realname);
            json.addProperty("avatar", avatar);
            json.addProperty("account", account);
            json.addProperty("email", email);
            json.addProperty("sex", sex);
            json.addProperty("role", role);
            json.addProperty("motto", motto);
            json.addProperty("remark", remark);
            json.addProperty("name_py", name_py);
            json.addProperty("is_group", is_group);
            return json.toString();
        }
    }
    
    private ContactManager(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
    }
    
    public static synchronized ContactManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactManager(context);
        }
        return instance;
    }
    
    /**
     * 获取所有联系人列表
     */
    public void getAllContacts(OnContactsLoadedListener listener) {
        // Passes false, so group entries stay in the result.
        getAllContacts(false, listener); // 默认不排除群组
    }
    
    /**
     * 获取所有联系人列表
     * @param excludeGroups 是否排除群组，只返回个人联系人
     */
    public void getAllContacts(boolean excludeGroups, OnContactsLoadedListener listener) {
        try {
            // 使用列表API获取联系人
            ApiService apiService = ApiClient.createService(ApiService.class);
            // A new service and Call are created per request, so repeated calls each go to the
            // network.
            Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call = apiService.getContacts();
            
            call.enqueue(new Callback<ApiService.ApiResponse<List<ApiService.UserItem>>>() {
                @Override
                public void onResponse(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, Response<ApiService.ApiResponse<List<ApiService.UserItem>>> response) {
                    // Success needs an HTTP 2xx status, a body, code 0 and non-null data; any
                    // other combination gets the same generic failure message.
                    if (response.isSuccessful() && response.body() != null && response.body().code == 0
                            && response.body().data != null) {
                        // Without excludeGroups the server list is used directly; with it, a new
                        // list receives only entries whose is_group is null or 0, so a null flag
                        // counts as a personal contact.
                        List<ApiService.UserItem> contacts = response.body().data;
                        // 如果需要排除群组，过滤掉群组联系人
                        List<ApiService.UserItem> filteredContacts = excludeGroups ? 
                            new ArrayList<>() : contacts;
                        
                        if (excludeGroups) {
                            for (ApiService.UserItem contact : contacts) {
                                // 只包含个人联系人 (is_group = 0)
                                if (contact.is_group == null || contact.is_group == 0) {
                                    filteredContacts.add(contact);
                                }
                            }
                        }
                        
                        // An empty server list is delivered as an empty list through
                        // onContactsLoaded, not as a failure.
                        List<ContactInfo> contactInfos = mapUserItemsToContactInfos(filteredContacts);
                        if (listener != null) {
                            listener.onContactsLoaded(contactInfos);
                        }
                    } else {
                        if (listener != null) {
                            listener.onContactsLoadFailed("API调用失败");
                        }
                    }
                }
                
                @Override
                public void onFailure(Call<ApiService.ApiResponse<List<ApiService.UserItem>>> call, Throwable t) {
                    if (listener != null) {
                        // Throwable.getMessage() may be null, in which case the message ends with
                        // the text null.
                        listener.onContactsLoadFailed("网络错误: " + t.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if building the service or enqueuing throws; the listener then runs
            // synchronously on the caller's thread.
            if (listener != null) {
                listener.onContactsLoadFailed("异常: " + e.getMessage());
            }
        }
    }
    
    /**
     * 获取群组成员（尚未实现，直接回调失败）
     */
    public void getGroupMembers(String groupId, OnContactsLoadedListener listener) {
        if (listener != null) {
            try {
                listener.onContactsLoadFailed("群组成员API暂未实现");
            } catch (Exception e) {
                if (listener != null) {
                    listener.onContactsLoadFailed("获取群组成员失败: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * 搜索联系人
     */
    public void searchContacts(String keyword, OnContactsLoadedListener listener) {
        searchContacts(keyword, false, listener);
    }
    
    /**
     * 搜索联系人
     * @param excludeGroups 是否排除群组，只搜索个人联系人
     */
    public void searchContacts(String keyword, boolean excludeGroups, OnContactsLoadedListener listener) {
        // 如果keyword为空，返回所有联系人
        if (keyword == null || keyword.trim().isEmpty()) {
            // Blank means null, empty or whitespace only.
            getAllContacts(excludeGroups, listener);
            return;
        }
        
        // 搜索过滤逻辑：在客户端过滤联系人（支持按名称、实名、拼音、账号搜索）
        getAllContacts(excludeGroups, new OnContactsLoadedListener() {
            @Override
            public void onContactsLoaded(List<ContactInfo> contacts) {
                List<ContactInfo> filteredContacts = new ArrayList<>();
                // Lowercases but does not trim the keyword, so surrounding spaces become part of
                // the match. Example: "Li" matches a contact whose displayName is null and
                // realname is "Li Wei" through the second check.
                String lowerKeyword = keyword.toLowerCase();
                
                // The else-if chain stops at the first matching field, so each contact is added at
                // most once and the server order is kept.
                for (ContactInfo contact : contacts) {
                    // 检查displayName
                    if (contact.displayName != null && contact.displayName.toLowerCase().contains(lowerKeyword)) {
                        filteredContacts.add(contact);
                    }
                    // 检查realname
                    else if (contact.realname != null && contact.realname.toLowerCase().contains(lowerKeyword)) {
                        filteredContacts.add(contact);
                    }
                    // 检查拼音
                    else if (contact.name_py != null && contact.name_py.toLowerCase().contains(lowerKeyword)) {
                        filteredContacts.add(contact);
                    }
                    // 检查账号
                    else if (contact.account != null && contact.account.toLowerCase().contains(lowerKeyword)) {
                        filteredContacts.add(contact);
                    }
                }
                
                if (listener != null) {
                    listener.onContactsLoaded(filteredContacts);
                }
            }
            
            @Override
            public void onContactsLoadFailed(String error) {
                // Errors from the list load pass through unchanged.
                if (listener != null) {
                    listener.onContactsLoadFailed(error);
                }
            }
        });
    }
    
    /**
     * 将UserItem列表映射为ContactInfo列表
     */
    private List<ContactInfo> mapUserItemsToContactInfos(List<ApiService.UserItem> userItems) {
        List<ContactInfo> contactInfos = new ArrayList<>();
        
        for (ApiService.UserItem userItem : userItems) {
            ContactInfo contactInfo = new ContactInfo();
            // Prefers user_id and falls back to id; displayName likewise falls back to realname
            // when absent.
            contactInfo.id = userItem.user_id != null ? userItem.user_id : userItem.id;
            contactInfo.displayName = userItem.displayName != null ? userItem.displayName : userItem.realname;
            contactInfo.realname = userItem.realname;
            contactInfo.avatar = userItem.avatar;
            contactInfo.account = userItem.account;
            contactInfo.email = userItem.email;
            contactInfo.name_py = userItem.name_py;
            // A missing is_group becomes 0, the same value the personal-contact filter keeps.
            contactInfo.is_group = userItem.is_group != null ? userItem.is_group : 0;
            
            // 设置其他字段的默认值
            contactInfo.sex = 0;
            // sex, role, motto and remark are fixed here rather than read from the item, so every
            // mapped contact gets sex 0, role 1 and empty motto and remark.
            contactInfo.role = 1;
            contactInfo.motto = "";
            contactInfo.remark = "";
            
            contactInfos.add(contactInfo);
        }
        
        return contactInfos;
    }
    
    /**
     * 根据ID获取联系人
     */
    public void getContactById(String contactId, OnContactsLoadedListener listener) {
        // 先尝试从联系人列表中查找
        getAllContacts(new OnContactsLoadedListener() {
            @Override
            public void onContactsLoaded(List<ContactInfo> contacts) {
                // Searches the full list including groups and takes the first entry with an equal
                // id; equals is called on the contact id, so a null contactId never matches.
                ContactInfo foundContact = null;
                for (ContactInfo contact : contacts) {
                    if (contact.id != null && contact.id.equals(contactId)) {
                        foundContact = contact;
                        break;
                    }
                }
                
                // A match is returned as a one-element list; no match is reported as a failure.
                if (foundContact != null) {
                    List<ContactInfo> resultList = new ArrayList<>();
                    resultList.add(foundContact);
                    if (listener != null) {
                        listener.onContactsLoaded(resultList);
                    }
                } else {
                    if (listener != null) {
                        listener.onContactsLoadFailed("联系人不存在");
                    }
                }
            }
            
            @Override
            public void onContactsLoadFailed(String error) {
                if (listener != null) {
                    listener.onContactsLoadFailed(error);
                }
            }
        });
    }
    
    /**
     * 创建联系人卡片消息内容
     */
    public String createContactCardMessage(ContactInfo contact) {
        // Null input yields an empty string rather than a card.
        if (contact == null) {
            return "";
        }
        
        // 创建简单的文本卡片
        StringBuilder card = new StringBuilder();
        card.append("[用户名片] ");
        // The name falls back from displayName to realname to a fixed placeholder, so the card
        // always carries a name.
        card.append(contact.displayName != null ? contact.displayName : contact.realname != null ? contact.realname : "未知用户");
        
        return card.toString();
    }
    
    public void destroy() {
    }
    
    // 联系人加载监听器
    public interface OnContactsLoadedListener {
        /**
         * Called once per request on success, possibly with an empty list.
         */
        void onContactsLoaded(List<ContactInfo> contacts);
        void onContactsLoadFailed(String error);
    }
    
    // 联系人选择回调
    public interface ContactSelectCallback {
        /**
         * Separate callbacks for one chosen contact, several chosen contacts, and cancellation.
         */
        void onContactSelected(ContactInfo contact);
        void onContactSelectCancelled();
        void onContactsSelected(List<ContactInfo> contacts);
    }
}
