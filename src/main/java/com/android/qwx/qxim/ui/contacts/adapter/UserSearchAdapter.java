/*
 * Turns a list of User objects into tappable search-result rows. The adapter keeps no state beyond
 * the list and listener it is given. Each bind rebuilds every view of the row from the current
 * User, because RecyclerView reuses rows. A tap reports only the User; what follows is up to the
 * caller.
 */
package com.android.qwx.qxim.ui.contacts.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.User;
import com.android.qwx.qxim.utils.ImageLoader;

import java.util.List;

/**
 * 用户搜索结果适配器
 * Shows name, account, avatar and whether the user is already a friend; a tap is passed on.
 */
public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; getItemCount and binding read it live, so the caller
     * must notify the adapter after changing it.
     */
    private List<User> users;
    /**
     * May be null, in which case row taps do nothing.
     */
    private OnUserClickListener listener;

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    public UserSearchAdapter(List<User> users, OnUserClickListener listener) {
        this.users = users;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click lambda below captures this User and is replaced on every bind, so a recycled
        // row always reports the user it currently shows.
        User user = users.get(position);
        Context context = holder.itemView.getContext();

        String name = user.getRealName();
        // Null and empty names both get the fallback label, while the account only guards against
        // null, so an empty account shows as blank.
        holder.tvName.setText(TextUtils.isEmpty(name) ? "未知用户" : name);
        holder.tvAccount.setText(user.getAccount() != null ? user.getAccount() : "");

        // With no avatar URL the default drawable is set directly, which also clears whatever
        // image a recycled row still showed.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            ImageLoader.loadCircleImage(context, user.getAvatar(), holder.ivAvatar);
        } else {
            holder.ivAvatar.setImageResource(R.drawable.default_avatar);
        }

        // Only the label changes; rows for existing friends still forward taps to the listener.
        holder.tvAction.setText(user.isFriend() ? "已是好友" : "添加");

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUserClick(user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the four row views once per inflated layout so binding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvAccount;
        TextView tvAction;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvAccount = itemView.findViewById(R.id.tv_account);
            tvAction = itemView.findViewById(R.id.tv_action);
        }
    }
}
