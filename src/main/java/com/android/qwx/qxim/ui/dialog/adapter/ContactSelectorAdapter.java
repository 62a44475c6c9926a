/*
 * Binds contact rows for a selector list. Each row shows an avatar loaded with Glide or a default
 * image, and a name taken from displayName, then realname, then a fixed fallback; the account and
 * motto lines are hidden when empty. The mode flag decides how a row is marked: in multi-select it
 * is looked up in a set of ids, in single-select it is matched against one chosen contact. Taps
 * are only reported through OnContactClickListener, and the adapter never changes selection
 * itself, so the caller must push the new state back with setSelectedIds or setSelectedContact,
 * each of which rebinds every row.
 */
package com.android.qwx.qxim.ui.dialog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.utils.ContactManager;

import java.util.List;

public class ContactSelectorAdapter extends RecyclerView.Adapter<ContactSelectorAdapter.ViewHolder> {

    /**
     * Indexed directly by position, and held by reference, so changes the caller makes to this
     * list need a notify call before they show.
     */
    private List<ContactManager.ContactInfo> contacts;
    private OnContactClickListener listener;
    private boolean multiSelect = false; // 多选模式
    /**
     * Consulted only while multiSelect is true; it starts as an empty LinkedHashSet, so until it
     * is set no row is marked.
     */
    private java.util.Set<String> selectedIds; // 已选 ID（用于多选）
    /**
     * Consulted only in single-select mode; rows are matched to it by id, not by object identity.
     */
    private ContactManager.ContactInfo selectedContact; // 当前选中联系人（用于单选）

    public interface OnContactClickListener {
        void onContactClick(ContactManager.ContactInfo contact);
    }

    public ContactSelectorAdapter(List<ContactManager.ContactInfo> contacts, OnContactClickListener listener) {
        this.contacts = contacts;
        this.listener = listener;
        this.selectedIds = new java.util.LinkedHashSet<>();
    }

    public void setMultiSelect(boolean enable) {
        this.multiSelect = enable;
        notifyDataSetChanged();
    }

    public void setSelectedIds(java.util.Set<String> ids) {
        // Keeps the caller's set itself, not a copy, so the caller's later edits appear on the
        // next rebind; null becomes an empty set, meaning no row is marked.
        this.selectedIds = ids != null ? ids : new java.util.LinkedHashSet<>();
        notifyDataSetChanged();
    }

    public void setSelectedContact(ContactManager.ContactInfo contact) {
        this.selectedContact = contact;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_selector, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactManager.ContactInfo contact = contacts.get(position);
        // 处理头像：如果avatar为空，使用默认头像
        if (contact.avatar != null && !contact.avatar.isEmpty()) {
            // 使用Glide加载网络头像
            com.bumptech.glide.Glide.with(holder.itemView.getContext())
                    .load(contact.avatar)
                    .placeholder(R.drawable.ic_avatar_default)
                    .error(R.drawable.ic_avatar_default)
                    .into(holder.ivAvatar);
        } else {
            // 使用本地默认头像
            holder.ivAvatar.setImageResource(R.drawable.ic_avatar_default);
        }
        // Only null falls through, so an empty displayName shows as an empty name; for example
        // displayName null and realname "A" gives "A", and both null gives the fallback text.
        String displayName = (contact.displayName != null) ? contact.displayName :
                            ((contact.realname != null) ? contact.realname : "未知用户");
        holder.tvName.setText(displayName);

        // 显示账号
        if (contact.account != null && !contact.account.isEmpty()) {
            holder.tvAccount.setText(contact.account);
            holder.tvAccount.setVisibility(View.VISIBLE);
        } else {
            // The else branch must hide the view because holders are recycled; without it a reused
            // row would keep the previous contact's account.
            holder.tvAccount.setVisibility(View.GONE);
        }

        // 显示个性签名
        if (contact.motto != null && !contact.motto.isEmpty()) {
            holder.tvMotto.setText(contact.motto);
            holder.tvMotto.setVisibility(View.VISIBLE);
        } else {
            holder.tvMotto.setVisibility(View.GONE);
        }

        // 选中状态显示
        boolean isSelected = false;
        if (multiSelect) {
            // A contact with a null id can never be marked, in either mode.
            isSelected = contact.id != null && selectedIds != null && selectedIds.contains(contact.id);
        } else {
            isSelected = selectedContact != null && selectedContact.id != null && selectedContact.id.equals(contact.id);
        }
        holder.updateSelectedState(isSelected);

        // Set on every bind so a recycled holder reports the contact now in that row, not the one
        // it showed earlier.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onContactClick(contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvAccount;
        TextView tvMotto;
        ImageView ivCheck;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvAccount = itemView.findViewById(R.id.tv_account);
            tvMotto = itemView.findViewById(R.id.tv_motto);
            ivCheck = itemView.findViewById(R.id.iv_check);
        }

        void updateSelectedState(boolean selected) {
            // The null check lets a layout without iv_check still get the background highlight.
            if (ivCheck != null) {
                ivCheck.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
            // 背景强调
            if (selected) {
                itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.bg_blue_light));
            } else {
                // Reset to transparent on deselect so a recycled row does not keep the highlight
                // of an earlier contact.
                itemView.setBackgroundColor(0x00000000);
            }
        }
    }
}
