/*
 * Shows a group's members as a RecyclerView list, one row per GroupMemberItem, with avatar, name,
 * role tag, a "我的" tag, a mute-until time and a more button. The adapter keeps the list it was
 * given and reads it by adapter position both when binding and when a click fires, so the list and
 * the change notifications must stay in step. Taps on the avatar or name go to onMemberClick and
 * taps on the more button go to onMoreClick, both through one listener that can be set after
 * construction. Whether the more button shows depends on the isAuth flag fixed at construction,
 * the member's role, and whether the row is the signed-in user per UserPreferences.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.network.GroupMemberItem;
import com.android.qwx.qxim.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupMemberListAdapter extends RecyclerView.Adapter<GroupMemberListAdapter.MemberViewHolder> {

    private Context context;
    /**
     * Held by reference, so a caller that changes this list must notify the adapter for positions
     * to line up.
     */
    private List<GroupMemberItem> memberList;
    private OnMemberClickListener listener;
    /**
     * Fixed for the adapter's life; when false, canManageMember returns false and no row shows the
     * more button.
     */
    private boolean isAuth; // 当前用户是否有管理权限

    /**
     * 构造方法
     * @param context 上下文
     * @param memberList 成员列表
     * @param isAuth 当前用户是否有管理权限（群主或管理员）
     */
    public GroupMemberListAdapter(Context context, List<GroupMemberItem> memberList, boolean isAuth) {
        this.context = context;
        this.memberList = memberList;
        this.isAuth = isAuth;
    }

    public interface OnMemberClickListener {
        void onMemberClick(GroupMemberItem member);
        void onMoreClick(GroupMemberItem member);
    }

    /**
     * The click handlers read this field at click time, so a listener set after rows exist still
     * gets clicks, and a null listener just drops them.
     */
    public void setOnMemberClickListener(OnMemberClickListener listener) {
        this.listener = listener;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group_member_list, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        GroupMemberItem member = memberList.get(position);
        holder.bind(member);
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarImageView;
        private TextView nameTextView;
        private TextView roleTagTextView;
        private TextView myTagTextView;        // "我的"标签
        private TextView muteStatusTextView;    // "禁言至"状态
        private ImageView moreImageView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            avatarImageView = itemView.findViewById(R.id.iv_avatar);
            nameTextView = itemView.findViewById(R.id.tv_name);
            roleTagTextView = itemView.findViewById(R.id.tv_role_tag);
            myTagTextView = itemView.findViewById(R.id.tv_my_tag);
            muteStatusTextView = itemView.findViewById(R.id.tv_mute_status);
            moreImageView = itemView.findViewById(R.id.iv_more);

            // 点击头像或昵称
            View.OnClickListener memberClickListener = v -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onMemberClick(memberList.get(position));
                    }
                }
            };

            avatarImageView.setOnClickListener(memberClickListener);
            nameTextView.setOnClickListener(memberClickListener);

            // 点击更多按钮
            moreImageView.setOnClickListener(v -> {
                // The member is looked up before the listener check so the debug log runs even
                // with no listener; bind hides this button for rows without userInfo, so the log's
                // userInfo access only runs for bound members.
                int clickedPosition = getAdapterPosition();
                if (clickedPosition == RecyclerView.NO_POSITION) return;
                GroupMemberItem clickedMember = memberList.get(clickedPosition);
                Log.d("GroupMemberAdapter", "点击更多按钮: " + clickedMember.userInfo.displayName);
                if (listener != null) {
                    listener.onMoreClick(clickedMember);
                }
            });
        }

        /**
         * Every view is set on every path because holders are recycled; a view left untouched
         * would keep what the previous member bound to this row showed.
         */
        public void bind(GroupMemberItem member) {
            // Everything after this dereferences userInfo, so such rows get a blank placeholder
            // and return early.
            if (member.userInfo == null) {
                avatarImageView.setImageResource(R.drawable.ic_avatar_default);
                nameTextView.setText("");
                roleTagTextView.setVisibility(View.GONE);
                myTagTextView.setVisibility(View.GONE);
                muteStatusTextView.setVisibility(View.GONE);
                moreImageView.setVisibility(View.GONE);
                return;
            }

            // 加载头像
            if (member.userInfo.avatar != null && !member.userInfo.avatar.isEmpty()) {
                ImageLoader.loadImage(context, member.userInfo.avatar, avatarImageView, R.drawable.ic_avatar_default);
            } else {
                avatarImageView.setImageResource(R.drawable.ic_avatar_default);
            }

            // 设置昵称
            nameTextView.setText(member.userInfo.displayName);

            // 设置角色标签
            if (member.role == 1) {
                // 群主标签
                roleTagTextView.setVisibility(View.VISIBLE);
                roleTagTextView.setText("群主");
                roleTagTextView.setBackgroundResource(R.drawable.bg_role_owner);
            } else if (member.role == 2) {
                // 管理员标签
                roleTagTextView.setVisibility(View.VISIBLE);
                roleTagTextView.setText("管理员");
                roleTagTextView.setBackgroundResource(R.drawable.bg_role_manager);
            } else {
                // 普通成员，隐藏标签
                roleTagTextView.setVisibility(View.GONE);
            }

            // ========== 设置"我的"标签 ==========
            String currentUserId = UserPreferences.getUserId(context);
            // The numeric id is turned into a string to compare with the stored id; if no id is
            // stored the comparison is false, so no row gets the tag.
            boolean isMe = String.valueOf(member.userInfo.id).equals(currentUserId);
            if (isMe) {
                myTagTextView.setVisibility(View.VISIBLE);
                myTagTextView.setText("我的");
            } else {
                myTagTextView.setVisibility(View.GONE);
            }

            // 设置禁言状态
            if (member.no_speak_time > 0 && member.no_speak_time > System.currentTimeMillis() / 1000) {
                muteStatusTextView.setVisibility(View.VISIBLE);
                String muteTimeText = formatMuteTime(member.no_speak_time);
                muteStatusTextView.setText("禁言至：" + muteTimeText);
            } else {
                muteStatusTextView.setVisibility(View.GONE);
            }

            // 控制更多按钮可见性（根据权限）
            boolean canManage = canManageMember(member);
            Log.d("GroupMemberAdapter", "成员: " + member.userInfo.displayName
                + ", 角色: " + member.role
                + ", 当前用户有管理权限: " + isAuth
                + ", 可管理: " + canManage);
            // The log just above reports the inputs behind this decision for each bound row.
            moreImageView.setVisibility(canManage ? View.VISIBLE : View.GONE);
        }

        /**
         * 判断是否可以管理该成员
         * 规则：
         * 1. 不能管理自己
         * 2. 当前用户需有管理权限
         * 3. 只能管理角色值大于1的成员（不能管理群主）
         */
        private boolean canManageMember(GroupMemberItem member) {
            // Worked cases: with isAuth true, a role 2 row gives true, a role 1 row gives false,
            // and the user's own row gives false whatever its role.
            String currentUserId = UserPreferences.getUserId(context);
            boolean isMyself = String.valueOf(member.userInfo.id).equals(currentUserId);

            // 不能管理自己
            if (isMyself) {
                return false;
            }

            // 只有群主和管理员能管理
            if (!isAuth) {
                return false;
            }

            return isAuth && member.role > 1;
        }

        /**
         * 格式化禁言时间
         * @param timestamp Unix时间戳（秒）
         * @return 格式化后的时间字符串，如 "12-25 18:00"
         */
        private String formatMuteTime(long timestamp) {
            // Non-positive stamps give an empty string; bind only calls this for mute times still
            // in the future.
            if (timestamp <= 0) return "";

            // 转换为毫秒
            long muteTimeMillis = timestamp * 1000;
            Date date = new Date(muteTimeMillis);

            // The pattern has no year, and the shown time follows the device's default locale and
            // time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            return sdf.format(date);
        }
    }
}
