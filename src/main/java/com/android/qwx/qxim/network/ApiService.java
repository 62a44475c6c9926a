/*
 * Declares the Retrofit contract for the app's backend, where each abstract method maps to one
 * relative path that Retrofit resolves against its base URL and sends for the caller. Most calls
 * are POSTs whose body is one of the nested request classes. The Gson annotations show the fields
 * are written as JSON, using the field name or its SerializedName value as the key. A few calls
 * use form fields, multipart parts or a per-call URL instead. Every reply is wrapped in
 * ApiResponse with a per-endpoint data type. Nothing is sent until the returned Call is executed
 * or enqueued.
 */
package com.android.qwx.qxim.network;

import com.android.qwx.qxim.data.model.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * API 服务接口
 */
public interface ApiService {
    // ==================== IM 模块 ====================
    
    /**
     * 获取消息列表
     */
    @POST("enterprise/im/getMessageList")
    Call<ApiResponse<List<MessageItem>>> getMessages(@Body GetMessageListRequest request);
    
    /**
     * 发送消息
     */
    @POST("enterprise/im/sendMessage")
    Call<ApiResponse<MessageItem>> sendMessage(@Body SendMessageRequest request);
    
    /**
     * 转发消息
     */
    @POST("enterprise/im/forwardMessage")
    Call<ApiResponse<Void>> forwardMessage(@Body ForwardMessageRequest request);
    
    /**
     * 删除消息
     */
    @POST("enterprise/im/delMessage")
    Call<ApiResponse<Void>> deleteMessage(@Body DeleteMessageRequest request);
    
    /**
     * 撤回消息
     * POST请求，参数放在Field中，使用id作为key
     */
    @retrofit2.http.FormUrlEncoded
    @POST("enterprise/im/undoMessage")
    Call<ApiResponse<Void>> undoMessage(@retrofit2.http.Field("id") String id);
    
    /**
     * 删除会话
     */
    @POST("enterprise/im/delChat")
    Call<ApiResponse<Void>> deleteChat(@Body DeleteChatRequest request);
    
    /**
     * 置顶聊天
     */
    @POST("enterprise/im/setChatTop")
    Call<ApiResponse<Object>> setChatTop(@Body SetChatTopRequest request);
    
    /**
     * 设置消息免打扰
     */
    @POST("enterprise/im/isNotice")
    Call<ApiResponse<Object>> setNotice(@Body SetNoticeRequest request);
    
    /**
     * 标记消息已读
     */
    @POST("enterprise/im/setMsgIsRead")
    Call<ApiResponse<Void>> markMessageAsRead(@Body MarkReadRequest request);
    
    /**
     * 消息已读提醒
     */
    @POST("enterprise/im/readAtMsg")
    Call<ApiResponse<Void>> readAtMessage(@Body MarkReadRequest request);
    
    /**
     * 更新名片
     */
    @POST("enterprise/im/updateCard")
    Call<ApiResponse<Void>> updateCard(@Body UpdateCardRequest request);

    // ==================== IM 聊天列表 ====================
    
    /**
     * 获取通讯录
     */
    @POST("enterprise/im/getContacts")
    Call<ApiResponse<List<ChatItem>>> getChats();

    // ==================== 通讯录 ====================
    
    /**
     * 获取联系人列表
     */
    @POST("enterprise/im/getContacts")
    Call<ApiResponse<List<UserItem>>> getContacts();
    
    /**
     * 搜索用户
     */
    @POST("enterprise/im/searchUser")
    Call<ApiResponse<List<UserItem>>> searchUsers(@Body SearchUserRequest request);
    
    /**
     * 获取新的朋友申请列表
     */
    @POST("enterprise/friend/index")
    Call<ApiResponse<List<FriendApplyItem>>> getFriendApplies(@Body FriendApplyRequest request);
    
    /**
     * 处理好友申请
     */
    @POST("enterprise/friend/update")
    Call<ApiResponse<Void>> acceptFriendApply(@Body AcceptApplyRequest request);
    
    /**
     * 设置好友昵称
     */
    @POST("enterprise/friend/setNickname")
    Call<ApiResponse<Object>> setNickname(@Body SetNicknameRequest request);

    /**
     * 添加好友
     */
    @POST("enterprise/friend/add")
    Call<ApiResponse<Object>> addFriend(@Body AddFriendRequest request);

    /**
     * 删除好友（移除通讯录）
     */
    @POST("enterprise/friend/del")
    Call<ApiResponse<Object>> deleteFriend(@Body DeleteFriendRequest request);

    // ==================== 群组 ====================
    
    /**
     * 获取群组列表
     */
    @POST("enterprise/group/getGroupList")
    Call<ApiResponse<List<GroupInfo>>> getGroupList(@Body GetGroupListRequest request);

    /**
     * 创建群组
     */
    @POST("enterprise/group/add")
    Call<ApiResponse<GroupInfo>> createGroup(@Body CreateGroupRequest request);

    /**
     * 修改群名称
     */
    @POST("enterprise/group/editGroupName")
    Call<ApiResponse<Object>> editGroupName(@Body EditGroupNameRequest request);

    /**
     * 添加群成员
     */
    @POST("enterprise/group/addGroupUser")
    Call<ApiResponse<Object>> addGroupUser(@Body AddGroupUserRequest request);

    /**
     * 移除群成员
     */
    @POST("enterprise/group/removeUser")
    Call<ApiResponse<Object>> removeGroupUser(@Body RemoveGroupUserRequest request);

    /**
     * 设置群管理员
     */
    @POST("enterprise/group/setManager")
    Call<ApiResponse<Object>> setGroupManager(@Body SetManagerRequest request);

    /**
     * 设置群聊禁言
     */
    @POST("enterprise/group/setNoSpeak")
    Call<ApiResponse<Object>> setGroupNoSpeak(@Body SetNoSpeakRequest request);

    /**
     * 清空群消息
     */
    @POST("enterprise/group/clearMessage")
    Call<ApiResponse<Object>> clearGroupMessage(@Body ClearGroupMessageRequest request);

    /**
     * 移除群聊
     */
    @POST("enterprise/group/removeGroup")
    Call<ApiResponse<Object>> removeGroup(@Body RemoveGroupRequest request);

    /**
     * 转移群主
     */
    @POST("enterprise/group/changeOwner")
    Call<ApiResponse<Object>> changeGroupOwner(@Body ChangeOwnerRequest request);

    /**
     * 获取所有员工（用于选择群成员）
     */
    @POST("enterprise/group/getAllUser")
    Call<ApiResponse<List<UserItem>>> getAllUsers(@Body GetAllUsersRequest request);

    // ==================== 设置 ====================
    
    /**
     * 群聊设置信息
     */
    @POST("enterprise/group/groupSetting")
    Call<ApiResponse<String>> setGroupSetting(@Body SetGroupSettingRequest request);

    /**
     * 群聊信息
     */
    @POST("enterprise/group/groupInfo")
    Call<ApiResponse<GroupInfo>> getGroupInfo(@Body GetGroupInfoRequest request);

    /**
     * 设置群公告
     */
    @POST("enterprise/group/setNotice")
    Call<ApiResponse<String>> setGroupNotice(@Body SetGroupNoticeRequest request);

    /**
     * 群聊用户列表
     */
    @POST("enterprise/group/groupUserList")
    Call<ApiResponse<List<GroupMemberItem>>> getGroupUserList(@Body GetGroupUserListRequest request);

    /**
     * 加入群聊
     */
    @POST("enterprise/group/joinGroup")
    Call<ApiResponse<Void>> joinGroup(@Body JoinGroupRequest request);

    // ==================== 其他接口 ====================
    
    /**
     * 发送信令
     */
    @POST("enterprise/im/sendToMsg")
    Call<ApiResponse<Void>> sendToMessage(@Body SendToMessageRequest request);
    
    /**
     * 获取管理员公告
     */
    @POST("enterprise/im/getAdminNotice")
    Call<ApiResponse<AdminNotice>> getAdminNotice(@Body GetAdminNoticeRequest request);
    
    /**
     * 获取联系人信息
     */
    @POST("enterprise/im/getContactInfo")
    Call<ApiResponse<ContactInfo>> getContactInfo(@Body GetContactInfoRequest request);
    
    /**
     * 上传文件
     */
    @POST("common/upload/uploadFile")
    Call<ApiResponse<UploadResponse>> uploadFile(@Body UploadFileRequest request);
    
    /**
     * 上传图片
     */
    @POST("common/upload/uploadAvatar")
    Call<ApiResponse<UploadResponse>> uploadImage(@Body UploadImageRequest request);

    /**
     * 通用文件上传（multipart）
     */
    @retrofit2.http.Multipart
    @POST("common/upload/uploadFile")
    Call<ApiResponse<UploadResponse>> uploadFile(
        @retrofit2.http.Part MultipartBody.Part file,
        @retrofit2.http.Part("message") RequestBody message
    );

    /**
     * Multipart avatar upload: ext travels as a part named "ext", while the file part keeps
     * whatever name and filename the caller gave it when building the MultipartBody.Part. It
     * shares its path with uploadImage above, but that method sends a JSON body and reads an
     * UploadResponse, whereas this one reads data as a bare String.
     */
    @retrofit2.http.Multipart
    @POST("common/upload/uploadAvatar")
    Call<ApiResponse<String>> uploadAvatar(
        @retrofit2.http.Part("ext") RequestBody ext,
        @retrofit2.http.Part MultipartBody.Part file
    );

    /**
     * The group ID is passed as a RequestBody part named "id", so the caller chooses its media
     * type when creating it; the file part is named by the caller, and the reply data is read as a
     * String like uploadAvatar.
     */
    @retrofit2.http.Multipart
    @POST("enterprise/group/uploadAvatar")
    Call<ApiResponse<String>> uploadGroupAvatar(
        @retrofit2.http.Part("id") RequestBody id,
        @retrofit2.http.Part MultipartBody.Part file
    );

    /**
     * Single-part upload with no named fields, so the part name and filename come entirely from
     * the caller's MultipartBody.Part; the reply decodes into UploadResponse like the multipart
     * uploadFile.
     */
    @retrofit2.http.Multipart
    @POST("common/upload/uploadEmoji")
    Call<ApiResponse<UploadResponse>> uploadEmoji(
        @retrofit2.http.Part MultipartBody.Part file
    );
    
    // ==================== 认证模块 ====================
    
    /**
     * 登录
     */
    @POST("common/Pub/login")
    Call<ApiResponse<LoginResponse>> login(@Body LoginRequest request);
    
    /**
     * 注册
     */
    @POST("common/pub/register")
    Call<ApiResponse<RegisterResponse>> register(@Body RegisterRequest request);
    
    /**
     * 退出登录
     */
    @POST("common/Pub/logout")
    Call<ApiResponse<Void>> logout();

    /**
     * 校验公司信息
     */
    @POST("common/pub/checkCompany")
    Call<ApiResponse<CompanyConfigResponse>> checkCompany(@Body CheckCompanyRequest request);
    
    /**
     * 发送验证码
     */
    @POST("common/pub/sendCode")
    Call<ApiResponse<Void>> sendCode(@Body SendCodeRequest request);
    
    /**
     * 绑定用户UID和客户端ID
     */
    @POST("common/Pub/bindUid")
    Call<ApiResponse<Void>> bindUid(@Body BindUidRequest request);
    
    /**
     * 获取系统信息
     */
    @POST("common/pub/getSystemInfo")
    Call<ApiResponse<JsonObject>> getSystemInfo();
    
    /**
     * 修改密码
     */
    @POST("enterprise/im/editPassword")
    Call<ApiResponse<String>> editPassword(@Body EditPasswordRequest request);
    
    /**
     * 修改账号
     */
    @POST("enterprise/im/editAccount")
    Call<ApiResponse<Void>> editAccount(@Body EditAccountRequest request);
    
    /**
     * 更新个人信息
     */
    @POST("enterprise/im/updateUserInfo")
    Call<ApiResponse<Void>> updateUserInfo(@Body UpdateUserInfoRequest request);

    /**
     * 更新个人资料
     */
    @PUT("auth/profile")
    Call<ApiResponse<User>> updateProfile(@Body User user);
    
    /**
     * 绑定客户端ID和群组ID
     */
    @POST("common/index/bindGroup")
    Call<ApiResponse<Void>> bindGroup(@Body BindGroupRequest request);

    /**
     * Form-encoded overload of bindGroup: it posts to common/pub/bindGroup rather than the
     * common/index path of the JSON variant and sends client_id and group_id as form fields. It
     * takes the full Authorization header value from its argument on each call; Retrofit leaves
     * the header out when that argument is null.
     */
    @retrofit2.http.FormUrlEncoded
    @POST("common/pub/bindGroup")
    Call<ApiResponse<Void>> bindGroup(
        @retrofit2.http.Header("Authorization") String authorization,
        @retrofit2.http.Field("client_id") String clientId,
        @retrofit2.http.Field("group_id") String groupId
    );
    
    /**
     * 获取当前用户信息
     */
    @POST("enterprise/im/getUserInfo")
    Call<ApiResponse<UserDetailItem>> getUserInfo(@Body GetUserInfoRequest request);

    /**
     * 添加表情
     */
    @POST("enterprise/emoji/add")
    Call<ApiResponse<Void>> addEmoji(@Body AddEmojiRequest request);

    /**
     * 移动表情排序
     */
    @POST("enterprise/emoji/move")
    Call<ApiResponse<Void>> moveEmoji(@Body MoveEmojiRequest request);

    /**
     * 删除表情
     */
    @POST("enterprise/emoji/del")
    Call<ApiResponse<Void>> deleteEmoji(@Body DeleteEmojiRequest request);

    /**
     * 获取表情列表
     */
    @POST("enterprise/emoji/index")
    Call<ApiResponse<List<EmojiItem>>> getEmojiList(@Body GetEmojiListRequest request);

    /**
     * 向动态地址提交二维码令牌
     */
    @POST
    Call<ApiResponse<JsonObject>> postDynamic(@Url String path, @Body VerifyQrRequest body);
    
    // ==================== 数据模型 ====================
    
    class ApiResponse<T> {
        /**
         * Envelope for every reply; Gson fills data using the endpoint's type argument, so
         * getMessages yields a List of MessageItem and getGroupInfo a GroupInfo. Classes nested in
         * an interface are implicitly public and static, so this and every model below is created
         * without any ApiService instance. code reads as 0 when the key is absent, because Gson
         * leaves primitive fields at their defaults.
         */
        public int code;
        public String msg;
        public T data;
        /**
         * Paging values for list replies; both read as 0 on replies that omit them, so 0 alone
         * cannot tell a missing field from a real zero.
         */
        public int count;
        public int page;
    }
    
    /**
     * Login body; neither constructor accepts a verification code and both set code to an empty
     * string, so a code must be assigned to the public field after construction.
     */
    class LoginRequest {
        public String account;
        public String password;
        public String code;
        public String client_id;
        public boolean rememberMe;
        
        /**
         * Short form: client_id is sent as an empty string and rememberMe as false.
         */
        public LoginRequest(String account, String password) {
            this.account = account;
            this.password = password;
            this.code = "";
            this.client_id = "";
            this.rememberMe = false;
        }
        
        /**
         * clientId is stored unchanged, including null, which Gson's default settings would drop
         * from the JSON instead of sending an empty string.
         */
        public LoginRequest(String account, String password, String clientId, boolean rememberMe) {
            this.account = account;
            this.password = password;
            this.code = "";
            this.client_id = clientId;
            this.rememberMe = rememberMe;
        }
    }

    /**
     * Reply model for getUserInfo. friend is declared as Object, so Gson builds it as generic
     * maps, lists, strings, numbers or booleans and readers must cast. Time values are mixed:
     * create_time and update_time are Strings, last_login_time a long, delete_time an int.
     */
    class UserDetailItem {
        public int user_id;
        public String account;
        public String realname;
        public String avatar;
        public String password;
        public String salt;
        public String email;
        public String qrUrl;
        public int sex;
        public String motto;
        public String location;
        public int role;
        public int group_limit;
        public int friend_limit;
        public int status;
        public int is_auth;
        public String create_time;
        public String update_time;
        public int delete_time;
        public String register_ip;
        public String last_login_ip;
        public long last_login_time;
        public int login_count;
        public int cs_uid;
        public String remark;
        public int p_user_id;
        public UserSetting setting;
        public Object friend;
        public String name_py;
    }

    /**
     * Sent as a String even though UserDetailItem.user_id is an int, so an int ID needs
     * String.valueOf before it goes here.
     */
    class GetUserInfoRequest {
        public String user_id;
    }

    class AddEmojiRequest {
        public String url;
        public String name;
    }

    /**
     * position is a primitive, so leaving it unset sends 0 rather than omitting it.
     */
    class MoveEmojiRequest {
        public String emoji_id;
        public int position;
    }

    class DeleteEmojiRequest {
        public String emoji_id;
    }

    /**
     * Both paging fields are primitives, so an unset request sends page 0 and limit 0.
     */
    class GetEmojiListRequest {
        public int page;
        public int limit;
    }

    /**
     * Emoji entry from getEmojiList; it carries both url and src, and position has the same name
     * as the field MoveEmojiRequest sends.
     */
    class EmojiItem {
        public String id;
        public String url;
        public String src;
        public String name;
        public int position;
        public String create_time;
    }

    /**
     * force_update is an int here, whereas UpdateInfo.forceUpdate is a boolean, so JSON for one
     * cannot be read into the other without a type mismatch.
     */
    class SystemInfo {
        public String version;
        public String build_number;
        public String download_url;
        public int force_update;
        public String update_log;
    }
    
    /**
     * authToken and the signed-in user's profile arrive together in data; RegisterResponse instead
     * uses the key token.
     */
    class LoginResponse {
        public String authToken;
        public UserInfo userInfo;
    }

    /**
     * Holds the same 23 fields as FromUser with identical names and types, so a login profile can
     * be copied field by field into SendMessageRequest.fromUser or converted between the two types
     * through Gson.
     */
    class UserInfo {
        public String account;
        public int cs_uid;
        public int delete_time;
        public String motto;
        public int role;
        public int p_user_id;
        public String remark;
        public int group_limit;
        public int is_auth;
        public String last_login_ip;
        public long last_login_time;
        public int id;
        public String displayName;
        public String avatar;
        public int friend_limit;
        public String email;
        public int status;
        public UserSetting setting;
        public int user_id;
        public String qrUrl;
        public String realname;
        public String name_py;
        public int sex;
    }
    
    /**
     * All fields are Strings, so ones left null are omitted under Gson's default settings;
     * p_user_id is a String here but an int in UserInfo.
     */
    class RegisterRequest {
        public String account;
        public String password;
        public String repass;
        public String code;
        public String realname;
        public String p_user_id;
    }
    
    /**
     * Decodes the user into the app's User model, the same type updateProfile sends and returns.
     */
    class RegisterResponse {
        public String token;
        public User user;
    }

    class CheckCompanyRequest {
        public String company_id;
        
        public CheckCompanyRequest(String companyId) {
            this.company_id = companyId;
        }
    }

    class CompanyConfigResponse {
        public String companyName;
        /**
         * The annotations map the server keys VUE_APP_BASE_API and VUE_APP_BASE_WSS onto baseApi
         * and baseWs; without them Gson would look for keys named baseApi and baseWs and leave
         * both fields null.
         */
        @com.google.gson.annotations.SerializedName("VUE_APP_BASE_API")
        public String baseApi;
        @com.google.gson.annotations.SerializedName("VUE_APP_BASE_WSS")
        public String baseWs;
    }
    
    /**
     * type is a primitive, so an unset value is sent as 0.
     */
    class SendCodeRequest {
        public String account;
        public int type;
    }

    /**
     * All three IDs are Strings; any left null is omitted under Gson's default settings rather
     * than sent empty.
     */
    class BindUidRequest {
        public String cid;
        public String user_id;
        public String client_id;
    }
    
    class EditPasswordRequest {
        public String originalPassword;
        public String password;
        public String code;
    }
    
    /**
     * Carries two codes, code and newCode, alongside the old and new account.
     */
    class EditAccountRequest {
        public String old_account;
        public String new_account;
        public String code;
        public String newCode;
    }
    
    /**
     * sex is a boxed Integer, so leaving it null lets Gson's default settings drop it from the
     * JSON, whereas a primitive int would always send 0. The String fields behave the same way, so
     * only the fields actually assigned appear in the body.
     */
    class UpdateUserInfoRequest {
        public String nickname;
        public Integer sex;
        public String email;
        public String avatar;
        public String phone;
        public String motto;
        public String realname;
    }
    
    /**
     * JSON body for the common/index bindGroup; the form overload sends the same two values as
     * fields.
     */
    class BindGroupRequest {
        public String client_id;
        public String group_id;
    }
    
    /**
     * Every numeric field is primitive, so an unset last_id, limit or page is sent as 0 rather
     * than left out.
     */
    class GetMessageListRequest {
        public String toContactId;  // 好友ID或群组ID
        public int is_group;  // 0=好友, 1=群组
        public int limit;  // 每页数量
        public long last_id;  // 最后一条消息ID，用于分页
        public int page;  // 页码
    }
    
    class SendMessageRequest {
        public String toContactId;  // 好友用户ID 或 群组ID
        public int is_group;  // 0=好友, 1=群聊
        public String from_user;  // 发送人用户ID
        public FromUser fromUser;  // 用户信息
        public String id;  // 消息唯一id（临时ID）
        /**
         * The annotation names the same key as the field, so the JSON key stays msg_id.
         */
        @SerializedName("msg_id")
        public String msg_id;  // 消息唯一id（服务器ID）
        public String content;  // 消息内容
        public String type;  // 消息类型：text, audio, video, card
        public int is_read;  // 是否已读，0=未读，1=已读
        public int file_cate;  // 文件类型：1=图片，2=语音，3=视频
        public int file_id;  // 文件ID
        public long fileSize;  // 文件大小（byte）
        public String fileName;  // 原文件名
        public long sendTime;  // 发送时间
        public int zp_index;  // 内部转发引用索引
        public String zp_unique_index;  // 内部转发引用唯一索引
        /**
         * Written under its own name extends_field; Gson serializes an Object field using the
         * runtime type of whatever value is placed in it.
         */
        public Object extends_field;
        /**
         * extends is a Java keyword and cannot be a field name, so this annotation produces the
         * extends key from extendsData; being an Object, it can hold a MessageExtends, a map or
         * any other value.
         */
        @SerializedName("extends")
        public Object extendsData;  // 对应接口 extends
        /**
         * Null leaves the at key out under Gson's defaults; an empty list is sent as [].
         */
        public List<String> at;
        public String status;

    }

    /**
     * setting nests a UserSetting, so the sender's display preferences are sent with every message
     * whose fromUser is filled.
     */
    class FromUser {
        public String account;
        public int cs_uid;
        public int delete_time;
        public String motto;
        public int role;
        public int p_user_id;
        public String remark;
        public int group_limit;
        public int is_auth;
        public String last_login_ip;
        public long last_login_time;
        public int id;
        public String displayName;
        public String avatar;
        public int friend_limit;
        public String email;
        public int status;
        public UserSetting setting;
        public int user_id;
        public String qrUrl;
        public String realname;
        public String name_py;
        public int sex;
    }

    /**
     * Booleans read as false and sendKey as 0 when keys are missing. Field names are the JSON
     * keys, so renaming avatarCricle changes the key that is read and written.
     */
    class UserSetting {
        public boolean avatarCricle;
        public boolean hideMessageTime;
        public boolean hideMessageName;
        public int sendKey;
        public String theme;
        public boolean isVoice;
    }
    
    /**
     * Incoming message; unlike SendMessageRequest its extends payload is typed as MessageExtends
     * and the sender as SimpleUser, so Gson maps both into those classes directly.
     */
    class MessageItem {
        public String id;  // 消息唯一id（临时ID）
        @SerializedName("msg_id")
        public String msg_id;  // 消息唯一id（服务器ID）
        public String toContactId;  // 好友用户ID 或 群组ID
        public int is_group;  // 0=好友, 1=群聊
        public String content;  // 消息内容
        public String type;  // 消息类型：text=文字, audio=语音, video=视频, card=名片
        public SimpleUser fromUser;  // 发送人用户信息
        public long sendTime;  // 消息发送时间
        public int is_read;  // 是否已读：0=未读, 1=已读
        public int zp_index;  // 内部转发引用索引
        public String zp_unique_index;  // 内部转发引用唯一索引
        public int file_cate;  // 文件类型：1=图片, 2=语音, 3=视频
        public int file_id;  // 文件ID
        public long fileSize;  // 文件大小（byte）
        public String fileName;  // 原文件名
        public List<String> at;  // 需要提醒的用户id
        @SerializedName("extends")
        public MessageExtends extendsData;
    }

    /**
     * Sender summary inside MessageItem; the annotations on displayName and realname name the same
     * keys as the fields, while userId is read from user_id.
     */
    class SimpleUser {
        public String headImageUrl;
        public boolean payPasswordFlag;
        public java.util.List<String> permissionCodeList;
        public int defaultOrgId;
        public String defaultOrgName;
        /**
         * An absent user_id key leaves 0, so getId then returns "0".
         */
        @SerializedName("user_id")
        public int userId;
        public String scsToken;
        public String nickname;
        public String imAccountId;
        public String userName;
        public int personOrgId;
        public String orgAddressProvince;
        public String orgAddressCity;
        public String avatar;
        public int isAdminRole;
        public java.util.List<String> roleNoList;
        public String orgAddressRegion;
        @SerializedName("displayName")
        public String displayName;
        @SerializedName("realname")
        public String realname;

        /**
         * Converts the int ID to text, for example 1024 becomes "1024", matching the String IDs
         * the request classes carry.
         */
        public String getId() {
            return String.valueOf(userId);
        }
        /**
         * Returns the first non-empty name in the order displayName, realname, userName; for
         * example displayName "", realname null and userName "u1" give "u1". If all three are null
         * or empty it returns nickname unchecked, which may itself be null or empty.
         */
        public String getRealname() {
            if (displayName != null && !displayName.isEmpty()) return displayName;
            if (realname != null && !realname.isEmpty()) return realname;
            if (userName != null && !userName.isEmpty()) return userName;
            return nickname;
        }
        public String getAvatar() {
            return avatar;
        }
    }

    /**
     * All numeric fields are boxed, so keys missing from the JSON stay null and can be told apart
     * from a real 0; readers must null-check before unboxing. user_id is a String here, unlike the
     * int in SimpleUser.
     */
    class MessageExtends {
        public Integer type;
        public Integer width;
        public Double duration;
        public Integer height;
        public String code;
        public String event;
        public String content;
        public String address;
        public Double latitude;
        public Double longitude;
        public String poster;
        public String realname;
        @SerializedName("msg_id")
        public String msg_id;
        @SerializedName("user_id")
        public String user_id;
    }
    
    /**
     * is_online is boxed and stays null when the key is absent, whereas the other ints default to
     * 0. lastImage is untyped, so Gson gives it a string, map or list depending on the JSON.
     */
    class ChatItem {
        public String id;  // 好友用户ID 或 群组ID
        public String displayName;  // 显示名称
        public String avatar;  // 头像路径
        public String type;  // 消息类型：text=文字, audio=语音, video=视频, card=名片等
        public long lastSendTime;  // 最后发信时间
        public String lastContent;  // 最后一条聊天内容
        public Object lastImage;  // 最后一条聊天图片内容
        public int unread;  // 未读数量
        public int is_group;  // 0=好友, 1=群组
        public int is_top;  // 置顶状态：0=未置顶, 1=已置顶
        public int is_notice;  // 提醒状态：0=关闭, 1=打开
        public int is_at;  // 是否被@：0=否, 1=是
        public Integer is_online;  // 用户在线状态
    }
    
    class DeleteMessageRequest {
        public String toContactId;  // 好友ID或群组ID
        public int is_group;  // 0=好友, 1=群组
        public String msg_id;  // 消息ID
    }
    
    /**
     * undoMessage does not take this class; it sends the same value as a form field named id
     * rather than as a JSON body.
     */
    class UndoMessageRequest {
        public String id; // 消息ID，字段名必须是 "id"
    }
    
    class DeleteChatRequest {
        public String id;  // 好友ID或群组ID
        public int is_group;  // 0=好友, 1=群组
    }
    
    /**
     * is_top is a primitive, so forgetting to set it sends 0, the cancel value.
     */
    class SetChatTopRequest {
        public String id;  // 好友ID或群组ID
        public int is_top;  // 0=取消, 1=置顶
        public int is_group;  // 0=好友, 1=群组
    }
    
    class SetNoticeRequest {
        public String id;  // 好友ID或群组ID
        public int is_notice;  // 0=关闭, 1=打开
        public int is_group;  // 0=好友, 1=群组
    }
    
    /**
     * Shared by markMessageAsRead and readAtMessage; both post the same two fields.
     */
    class MarkReadRequest {
        public String toContactId;  // 好友ID或群组ID
        public int is_group;  // 0=好友, 1=群组
    }
    
    class UpdateCardRequest {
        public String id;  // 好友ID或群组ID
        public int is_group;  // 0=好友, 1=群组
        public String content;  // 名片内容
    }
    
    class SearchUserRequest {
        public String keywords;  // 关键字
        
        public SearchUserRequest(String keywords) {
            this.keywords = keywords;
        }
    }

    /**
     * Uses the camelCase key userId, unlike AddFriendRequest's user_id, so the two bodies are not
     * interchangeable.
     */
    class AddContactRequest {
        public String userId;
        public String message;
    }
    
    /**
     * Shared by contact, search and member lists; every numeric field is boxed, so a key missing
     * from a given endpoint's reply stays null instead of becoming 0.
     */
    class UserItem {
        public String type;  // contact=已添加好友, group=群聊, stranger=陌生人
        public String user_id;  // 用户ID或群组ID
        public String realname;  // 真实用户名
        public String displayName;  // 显示名称
        public String account;  // 账号
        public String avatar;  // 用户头像
        public Integer is_online;  // 用户在线状态
        public Long lastSendTime;  // 最后发信时间（毫秒时间戳）
        public String lastContent;  // 最后一条聊天内容
        public Integer unread;  // 未读消息数量
        public String id;  // 好友用户ID 或 群组ID
        public String index;  // 索引标识
        public Integer is_group;  // 0=好友, 1=群组
        public String last_login_ip;  // 最后一次登录的IP地址
        public Object friend;  // 好友关系对象
        public String email;  // 邮箱
        public String name_py;  // 姓名拼音
        public Integer role;  // 账号角色
    }
    
    class FriendApplyRequest {
        public int page;  // 页码
        public int limit;  // 每页数量
        public int is_mine;  // 列表类型：1=我申请的, 0=申请我的
        
        /**
         * The only constructor, so every request states page, limit and list type; for example (1,
         * 20, 0) asks for the first 20 applications addressed to the current user.
         */
        public FriendApplyRequest(int page, int limit, int is_mine) {
            this.page = page;
            this.limit = limit;
            this.is_mine = is_mine;
        }
    }
    
    /**
     * Nests both sides' profiles as UserItem; createTime is a long and stays 0 if absent.
     */
    class FriendApplyItem {
        public String friend_id;  // 好友ID
        public String user_id;  // 好友用户ID
        public String remark;  // 创建用户留言
        public long createTime;  // 添加时间（时间戳）
        public String create_user_id;  // 创建用户ID
        public UserItem user_id_info;  // 好友信息
        public UserItem create_user_info;  // 创建用户信息
        public int status;  // 处理状态
    }

    class SetNicknameRequest {
        public String friend_id;  // 好友ID
        public String nickname;  // 昵称

        public SetNicknameRequest(String friend_id, String nickname) {
            this.friend_id = friend_id;
            this.nickname = nickname;
        }
    }
    
    class AcceptApplyRequest {
        public String friend_id;  // 好友ID
        public int status;  // 处理状态
        
        public AcceptApplyRequest(String friend_id, int status) {
            this.friend_id = friend_id;
            this.status = status;
        }
    }
    
    /**
     * All three are primitives, so an unset type is sent as 0.
     */
    class GetGroupListRequest {
        public int page;  // 页码
        public int limit;  // 每页数量
        public int type;  // 群聊类型
    }
    
    /**
     * member_count is filled from the groupUserCount key and is_join from isJoin, so keys
     * literally named member_count or is_join in a reply are ignored. members nests UserItem
     * entries and setting a GroupSetting.
     */
    class GroupInfo {
        public String id;  // 群ID
        public String name;  // 群名称
        public String notice;  // 群公告
        @SerializedName("groupUserCount")
        public int member_count;  // 群人数
        @SerializedName("displayName")
        public String displayName;  // 群昵称
        public String avatar;  // 群头像
        public String owner_id;  // 群主ID
        public String owner_name;  // 群主名称
        public String create_time;  // 创建时间
        public int role;  // 当前用户在群内的角色
        public List<UserItem> members;  // 群成员
        public GroupSetting setting;  // 群聊设置
        @SerializedName("isJoin")
        public int is_join;  // 是否已加入：0=否, 1=是
        public String qrUrl; // 群二维码URL
        public String qrExpire; // 群二维码过期时间
    }
    
    /**
     * All flags are primitives, so a GroupSetting built with only some flags set sends 0 for every
     * other one through SetGroupSettingRequest. nospeak and no_speak are separate keys and each is
     * written independently.
     */
    class GroupSetting {
        public int history;  // 允许新成员查看历史消息
        public int notice;  // 显示群聊公告
        public int profile;  // 显示群成员检索
        public int invite;  // 允许群成员邀请成员
        public int manage;  // 群管理设置
        public int nospeak;  // 全员禁言
        public int no_speak;  // 群聊整体禁言
    }
    
    /**
     * Member IDs are Integers here, unlike the String IDs used elsewhere, so string IDs need
     * parsing before they go in the list.
     */
    class CreateGroupRequest {
        public String name;  // 群名称
        public List<Integer> user_ids;  // 群成员ID列表
        public String avatar;  // 群头像
    }
    
    class EditGroupNameRequest {
        public String id;  // 群ID
        public String displayName;  // 群昵称
        
        public EditGroupNameRequest(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }
    
    /**
     * Adds several users at once by Integer ID, whereas RemoveGroupUserRequest removes one String
     * user_id.
     */
    class AddGroupUserRequest {
        public String id;  // 群ID
        public List<Integer> user_ids;  // 用户ID列表
    }
    
    class RemoveGroupUserRequest {
        public String id;  // 群ID
        public String user_id;  // 用户ID
    }
    
    class SetManagerRequest {
        public String id;  // 群ID
        public String user_id;  // 用户ID
        public int role;  // 角色
    }
    
    /**
     * The duration is split into days and minutes; both are primitives, so an unset part is sent
     * as 0.
     */
    class SetNoSpeakRequest {
        public String id;  // 群ID
        public String user_id;  // 用户ID
        public int noSpeakDay;  // 禁言天数
        public int noSpeakTimer;  // 分钟数
    }
    
    /**
     * Group requests use two key names for the group: this one and several others send group_id,
     * while bodies such as EditGroupNameRequest and SetGroupNoticeRequest send id; the field name
     * alone decides which key goes out.
     */
    class ClearGroupMessageRequest {
        public String group_id;  // 群ID
    }
    
    class RemoveGroupRequest {
        public String group_id;  // 群ID
    }
    
    class ChangeOwnerRequest {
        public String id;  // 群ID
        public String user_id;  // 用户ID
    }
    
    class GetAllUsersRequest {
        public String group_id;  // 群ID
    }
    
    class SetGroupSettingRequest {
        public String id;  // 群ID
        public GroupSetting setting;  // 群设置对象
    }
    
    class GetGroupInfoRequest {
        public String group_id;  // 群聊ID
    }
    
    class SetGroupNoticeRequest {
        public String id;  // 群ID
        public String notice;  // 群公告
    }
    
    class GetGroupUserListRequest {
        public String group_id;  // 群id
        public int page;  // 页码
        public int limit;  // 每页数量
    }
    
    class JoinGroupRequest {
        public String group_id;  // 群id
        public String message;  // 申请加群的备注
    }
    
    /**
     * JSON alternative to the multipart uploadFile: the content travels Base64-encoded inside
     * base64Data, which grows it by a third, so a 3 MB file becomes about 4 MB of text.
     */
    class UploadFileRequest {
        public String fileName;
        public String fileType;
        public String base64Data;
    }
    
    /**
     * Same Base64 scheme for uploadImage, with the extension sent separately in ext.
     */
    class UploadImageRequest {
        public String fileName;
        public String base64Data;
        public String ext;
    }
    
    class UploadResponse {
        public String url;
        public String fileName;
        public long fileSize;
    }
    
    /**
     * iceCandidate is a JsonElement, so a candidate object is sent as nested JSON exactly as
     * built, without passing through a Java class.
     */
    class SendToMessageRequest {
        public String id;  // 视频或语音通话人ID
        public String msg_id;
        public String event;  // 信令事件类型
        public String sdp;
        public JsonElement iceCandidate;
        public String status;
        public int code;
        public String type;  // 通话类型
        public String toContactId;
        public String callTime;

        /**
         * Keeps log lines short by printing at most the first 50 characters of sdp followed by
         * "..."; a 2000-character sdp shows 50 characters, a 10-character one shows all 10 plus
         * "...", and a null sdp prints as 'null'. iceCandidate is printed in full as JSON.
         */
        @Override
        public String toString() {
            return "SendToMessageRequest{" +
                "id='" + id + '\'' +
                ", msg_id='" + msg_id + '\'' +
                ", toContactId='" + toContactId + '\'' +
                ", type='" + type + '\'' +
                ", event='" + event + '\'' +
                ", status='" + status + '\'' +
                ", code=" + code +
                ", callTime='" + callTime + '\'' +
                ", sdp='" + (sdp != null ? sdp.substring(0, Math.min(50, sdp.length())) + "..." : null) + '\'' +
                ", iceCandidate=" + iceCandidate +
                '}';
        }
    }
    
    /**
     * create_time is a numeric timestamp here, while several other models carry create_time as a
     * String.
     */
    class AdminNotice {
        public String id;  // 公告ID
        public String create_user_id;  // 创建用户ID
        public String content;  // 公告内容
        public int priority;  // 优先级
        public String type;  // 公告类型
        public String create_user_name;  // 创建用户
        public String title;  // 标题
        public long create_time;  // 创建时间（时间戳）
        public String author;  // 作者
    }
    
    class GetAdminNoticeRequest {
        public String group_id;  // 群聊id
    }
    
    /**
     * is_online is a primitive here and reads as 0 when absent, unlike the nullable is_online in
     * ChatItem and UserItem.
     */
    class ContactInfo {
        public String user_id;
        public String account;
        public int is_online;
        public String avatar;
        public long last_online_time;
        public String realname;
        public String email;
        public String phone;
    }
    
    class GetContactInfoRequest {
        public String user_id;  // 用户ID
    }
    
    /**
     * Carries both a single target pair and a user_ids list; the int flags is_group and
     * targetIsGroup are sent as 0 if left unset.
     */
    class ForwardMessageRequest {
        public String msg_id;  // 要转发的消息ID
        public String toContactId;  // 转发的人或群ID
        public int is_group;  // 是否群聊
        public String targetContactId;  // 目标联系人ID
        public int targetIsGroup;  // 目标是否群聊
        public List<String> user_ids;  // 转发对象ID集合（多选）
    }
    
    class AddFriendRequest {
        public String user_id;
        public String remark;
    }

    /**
     * Uses the key id, not user_id as AddFriendRequest does.
     */
    class DeleteFriendRequest {
        public String id; // 联系人/用户ID
    }

    /**
     * The public static modifiers are already implied for classes nested in an interface; the
     * constructor stores the token under the key realToken for postDynamic.
     */
    public static class VerifyQrRequest {
        public String realToken;
        public VerifyQrRequest(String token) {
            this.realToken = token;
        }
    }

    /**
     * friend_id is an int here but a String in FriendApplyItem and SetNicknameRequest, so moving
     * values between them needs String.valueOf or parsing.
     */
    class FriendInfo {
        public int friend_id;
        public String friend_user_id;
        public int create_user;
        public int status;
        public int is_top;
        public int is_notice;
        public int is_invite;
        public int delete_time;
        public String nickname;
        public String create_time;
        public String update_time;
        public String remark;
    }

    // ==================== 应用更新 ====================

    /**
     * 检查应用更新
     */
    @POST("common/pub/checkupdate")
    Call<ApiResponse<UpdateInfo>> checkUpdate(@Body CheckUpdateRequest request);

    class CheckUpdateRequest {
        public String currentVersion;
        public int currentVersionCode;

        /**
         * Sends both the version name and the numeric version code in one body.
         */
        public CheckUpdateRequest(String currentVersion, int currentVersionCode) {
            this.currentVersion = currentVersion;
            this.currentVersionCode = currentVersionCode;
        }
    }

    /**
     * forceUpdate reads false when the key is absent, and downurl and versiondesc must keep their
     * lowercase spelling because the field names are the JSON keys.
     */
    class UpdateInfo {
        public String versionName;   // 版本号，如 "1.1.0"
        public int versionCode;      // 版本码，用于比较
        public String updateLog;     // 更新日志
        public String downurl;       // 下载URL
        public boolean forceUpdate;  // 是否强制更新
        public String versiondesc;   // 版本描述
    }
}
