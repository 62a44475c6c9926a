/*
 * Multi-select list of users in which the adapter only displays selection and never changes it.
 * The caller owns both the user list and the selected list. A row tap goes to the caller, which is
 * expected to add or remove the user from the selected list and then notify the adapter. On the
 * next bind, membership in the selected list decides the checkbox.
 */
package com.android.qwx.qxim.ui.contacts.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.User;
import com.android.qwx.qxim.utils.ImageLoader;

import java.util.List;

/**
 * 用户选择适配器（多选）
 * The check state is read from the caller's selected list on every bind; the caller toggles that
 * list in the click listener and refreshes.
 */
public class UserSelectionAdapter extends RecyclerView.Adapter<UserSelectionAdapter.ViewHolder> {

    private List<User> users;
    /**
     * Same list object the caller edits; membership is tested with List.contains, so it follows
     * User's equals method rather than object identity alone.
     */
    private List<User> selectedUsers;
    private OnUserClickListener listener;

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    public UserSelectionAdapter(List<User> users, List<User> selectedUsers, OnUserClickListener listener) {
        this.users = users;
        this.selectedUsers = selectedUsers;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_selection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured by the click lambda, which is reset on every bind so recycled rows report their
        // current user.
        User user = users.get(position);
        Context context = holder.itemView.getContext();

        String name = user.getRealName();
        holder.tvName.setText(TextUtils.isEmpty(name) ? "未知用户" : name);
        holder.tvAccount.setText(user.getAccount() != null ? user.getAccount() : "");

        if (!TextUtils.isEmpty(user.getAvatar())) {
            // The default drawable is passed to the loader as well as set in the else branch, so
            // rows with and without a URL fall back to the same image.
            ImageLoader.loadImage(context, user.getAvatar(), holder.ivAvatar, R.drawable.ic_avatar_default);
        } else {
            holder.ivAvatar.setImageResource(R.drawable.ic_avatar_default);
        }

        // Set on every bind because a recycled row would otherwise keep the previous user's check
        // state; the checkbox has no listener of its own, so it changes only through a refresh
        // after the caller edits selectedUsers.
        holder.cbSelect.setChecked(selectedUsers.contains(user));

        holder.itemView.setOnClickListener(v -> {
            // A null listener means taps are ignored and the selection can never change.
            if (listener != null) {
                listener.onUserClick(user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvAccount;
        CheckBox cbSelect;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvAccount = itemView.findViewById(R.id.tv_account);
            cbSelect = itemView.findViewById(R.id.cb_select);
        }
    }
}
