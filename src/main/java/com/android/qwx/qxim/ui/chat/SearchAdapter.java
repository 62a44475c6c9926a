/*
 * Turns search result Chat entries into item_search_result rows showing a name and an avatar, and
 * passes taps back through OnItemClickListener. onCreateViewHolder inflates a row, ViewHolder
 * looks up its two views once, and onBindViewHolder fills them from the chat at that position.
 * getItemCount reads the same list, so the list's size must match what RecyclerView was last told.
 */
package com.android.qwx.qxim.ui.chat;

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
import com.android.qwx.qxim.data.model.Chat;
import com.android.qwx.qxim.utils.ImageLoader;

import java.util.List;

/**
 * Rows of one search result section (contacts or groups). The list is the caller's, refilled in
 * place, so only notifyDataSetChanged is needed after a new search.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Read by reference on every bind and count, so edits to it show only after a notify call.
     */
    private List<Chat> chats;
    /**
     * May be null; the click handler checks it before every call.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Chat chat);
    }

    public SearchAdapter(List<Chat> chats, OnItemClickListener listener) {
        this.chats = chats;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Chat chat = chats.get(position);
        Context context = holder.itemView.getContext();

        String name = chat.getChatName();
        // A null or empty chat name falls back to a fixed placeholder name.
        holder.tvName.setText(TextUtils.isEmpty(name) ? "未知用户" : name);

        String avatar = chat.getAvatar();
        // Groups and users are drawn differently: a group URL goes through loadImage with
        // ic_group_default as its placeholder, a user URL through loadCircleImage. With no URL the
        // default drawable is set directly, which also replaces any picture left on a recycled
        // row.
        if (chat.isGroup()) {
            if (!TextUtils.isEmpty(avatar)) {
                ImageLoader.loadImage(context, avatar, holder.ivAvatar, R.drawable.ic_group_default);
            } else {
                holder.ivAvatar.setImageResource(R.drawable.ic_group_default);
            }
        } else {
            if (!TextUtils.isEmpty(avatar)) {
                ImageLoader.loadCircleImage(context, avatar, holder.ivAvatar);
            } else {
                holder.ivAvatar.setImageResource(R.drawable.default_avatar);
            }
        }

        // The listener is set again on each bind and captures this row's chat, so a recycled
        // holder reports its new item rather than the one it showed before.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(chat);
            }
        });
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
