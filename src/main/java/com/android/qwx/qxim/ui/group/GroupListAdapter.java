/*
 * Binds group rows. The name is turned from HTML into one line of plain text, the member count
 * shows only when positive, and the avatar comes from ImageLoader or a default image. An owner
 * badge appears when the signed-in user's id matches the group's owner id. Tapping a row opens
 * ChatActivity for groups the user has joined and GroupInfoActivity for the rest. The signed-in
 * user id is read once, when the adapter is built.
 */
package com.android.qwx.qxim.ui.group;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.GroupInfo;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.ui.group.info.GroupInfoActivity;
import com.android.qwx.qxim.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {

    /**
     * Starts empty so getItemCount works before setGroups is called; it is replaced as a whole,
     * never edited in place.
     */
    private List<GroupInfo> groups = new ArrayList<>();
    private Context context;
    private final String currentUserId;

    public GroupListAdapter(Context context) {
        this.context = context;
        // Read only here, so if the signed-in user changes later, this adapter still marks the
        // groups owned by the old id.
        this.currentUserId = UserPreferences.getUserId(context);
    }

    public void setGroups(List<GroupInfo> groups) {
        // Stores the given list itself; null becomes an empty list so counting and binding never
        // meet null.
        this.groups = groups != null ? groups : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_group_list, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        GroupInfo group = groups.get(position);
        holder.bind(group);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Turns an HTML group name into single-line plain text. For example, "A&nbsp;&nbsp;<b>B</b>"
     * becomes "A B": the non-breaking spaces become spaces and runs of whitespace collapse to one.
     */
    private String stripHtmlToPlainText(String html) {
        if (html == null || html.isEmpty()) {
            return "";
        }
        try {
            String plain = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
            if (plain == null) {
                return "";
            }
            // Order matters: non-breaking spaces and line breaks first become plain spaces, then
            // the ends are trimmed, runs of two or more whitespace characters collapse to one, and
            // a final trim follows.
            return plain.replace('\u00A0', ' ').replace('\n', ' ').replace('\r', ' ').trim().replaceAll("\\s{2,}", " ").trim();
        } catch (Exception e) {
            // Used when HTML parsing throws: tags are removed by pattern, but entities such as
            // &amp; stay as written and whitespace is not collapsed.
            return html.replaceAll("<[^>]+>", "").replace('\u00A0', ' ').trim();
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvMemberCount;
        TextView tvNotice;
        ImageView ivOwner;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvMemberCount = itemView.findViewById(R.id.tv_member_count);
            tvNotice = itemView.findViewById(R.id.tv_notice);
            ivOwner = itemView.findViewById(R.id.iv_owner);

            itemView.setOnClickListener(v -> {
                // The position is read at tap time because the holder may have been rebound;
                // NO_POSITION, for example while the item is being removed, makes the tap do
                // nothing.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                GroupInfo group = groups.get(position);
                if (group.is_join) {
                    // Joined groups open the chat directly; chat_name carries the raw name, not
                    // the stripped text shown in the row.
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("chat_id", group.id);
                    intent.putExtra("chat_name", group.name);
                    intent.putExtra("is_group", true);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, GroupInfoActivity.class);
                    intent.putExtra("group_id", group.id);
                    context.startActivity(intent);
                }
            });
        }

        void bind(GroupInfo group) {
            tvName.setText(stripHtmlToPlainText(group.name));
            if (group.member_count > 0) {
                tvMemberCount.setVisibility(View.VISIBLE);
                // The count fills the suffix string's placeholder; for example a member_count of
                // 12 is formatted into that string.
                tvMemberCount.setText(context.getString(R.string.group_member_count_suffix, group.member_count));
            } else {
                tvMemberCount.setVisibility(View.GONE);
            }
            if (group.avatar != null && !group.avatar.isEmpty()) {
                ImageLoader.loadImage(context, group.avatar, ivAvatar, R.drawable.ic_group_default);
            } else {
                ivAvatar.setImageResource(R.drawable.ic_group_default);
            }
            // owner_id is turned into a string before comparing, so a user id "42" matches an
            // owner_id of 42; a null on either side hides the badge.
            if (currentUserId != null && group.owner_id != null && currentUserId.equals(String.valueOf(group.owner_id))) {
                ivOwner.setVisibility(View.VISIBLE);
            } else {
                ivOwner.setVisibility(View.GONE);
            }
            if (tvNotice != null) {
                // The notice line is always hidden in this list, whatever the group's notice
                // holds.
                tvNotice.setVisibility(View.GONE);
            }
        }
    }
}
