/*
 * Builds one mixed, flat row list for a RecyclerView from fixed entries, grouped contacts and a
 * footer. setContacts rebuilds it in a fixed order: a new-invitation row, a group-chat row, then
 * system-notification rows (or one default), then a section header before each run of contacts
 * sharing an index, then a footer with the contact count. getItemViewType maps each object's class
 * to a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the
 * object to that holder's bind. findPositionByIndex lets the index bar jump to a header, and
 * setNewInvitationBadge updates the kept invitation entry and redraws only its row. Clicks go back
 * through the listener, except system-notification rows, which open a chat screen themselves.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Contact;
import com.android.qwx.qxim.ui.chat.ChatActivity;
import com.android.qwx.qxim.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder; the two must stay in
     * step.
     */
    public static final int VIEW_TYPE_SPECIAL = 0;
    public static final int VIEW_TYPE_SECTION_HEADER = 1;
    public static final int VIEW_TYPE_CONTACT = 2;
    public static final int VIEW_TYPE_FOOTER = 3;
    
    /**
     * Holds SpecialItem, SectionHeader, Contact and FooterItem objects; list order is adapter
     * position order.
     */
    private List<Object> items = new ArrayList<>();
    private OnContactClickListener listener;
    
    /**
     * Points at the invitation entry inside items; it is replaced on every setContacts, so the
     * badge resets to 0 until setNewInvitationBadge runs again.
     */
    private SpecialItem newInvitationItem;
    
    /**
     * Row model for the fixed entries; type picks the icon and click action, while avatarUrl and
     * toContactId are read only for system-notification rows.
     */
    private static class SpecialItem {
        public static final int TYPE_NEW_INVITATION = 1;
        public static final int TYPE_GROUP_CHAT = 2;
        public static final int TYPE_SYSTEM_NOTIFICATION = 3;
        
        private int type;
        private String title;
        /**
         * Shown when above 0, capped at "99+" when bound.
         */
        private int badgeCount;
        private String avatarUrl;
        private String toContactId;
        
        public SpecialItem(int type, String title) {
            this.type = type;
            this.title = title;
            this.badgeCount = 0;
        }
        
        public SpecialItem(int type, String title, String avatarUrl) {
            this.type = type;
            this.title = title;
            this.avatarUrl = avatarUrl;
            this.badgeCount = 0;
        }
        
        public SpecialItem(int type, String title, String avatarUrl, String toContactId) {
            this.type = type;
            this.title = title;
            this.avatarUrl = avatarUrl;
            this.toContactId = toContactId;
            this.badgeCount = 0;
        }
        
        public int getType() { return type; }
        public String getTitle() { return title; }
        public String getAvatarUrl() { return avatarUrl; }
        public String getToContactId() { return toContactId; }
        public int getBadgeCount() { return badgeCount; }
        public void setBadgeCount(int count) { this.badgeCount = count; }
    }
    
    /**
     * Marks the start of a run of contacts sharing one index letter.
     */
    private static class SectionHeader {
        private String index;
        
        public SectionHeader(String index) {
            this.index = index;
        }
        
        public String getIndex() { return index; }
    }
    
    /**
     * count is the number of contacts passed to setContacts, not the number of rows.
     */
    private static class FooterItem {
        private int count;
        
        public FooterItem(int count) {
            this.count = count;
        }
        
        public int getCount() { return count; }
    }
    
    public ContactListAdapter(OnContactClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before the first setContacts. Otherwise it finds the invitation row's position
     * and calls notifyItemChanged, so only that row rebinds.
     */
    public void setNewInvitationBadge(int count) {
        if (newInvitationItem != null) {
            newInvitationItem.setBadgeCount(count);
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof SpecialItem && ((SpecialItem) item).getType() == SpecialItem.TYPE_NEW_INVITATION) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
    
    public interface OnContactClickListener {
        void onNewInvitationClick();
        void onGroupChatClick();
        void onContactClick(Contact contact);

        void onSystemNotificationClick();
    }
    
    public void setContacts(List<Contact> contacts) {
        // Without notification contacts, the single default system-notification row is used.
        setContacts(contacts, null);
    }
    
    public void setContacts(List<Contact> contacts, List<Contact> systemNotifications) {
        items.clear();
        
        // A new entry each time, so any earlier badge count is dropped.
        newInvitationItem = new SpecialItem(SpecialItem.TYPE_NEW_INVITATION, "新邀请");
        items.add(newInvitationItem);
        
        items.add(new SpecialItem(SpecialItem.TYPE_GROUP_CHAT, "群聊"));
        
        // Each notification contact becomes its own row carrying its name, avatar and id; if there
        // are none, one default row with a fixed id is added instead.
        if (systemNotifications != null && !systemNotifications.isEmpty()) {
            for (Contact systemNotification : systemNotifications) {
                items.add(new SpecialItem(SpecialItem.TYPE_SYSTEM_NOTIFICATION, 
                        systemNotification.getDisplayName(), 
                        systemNotification.getAvatar(),
                        systemNotification.getId()));
            }
        } else {
            items.add(new SpecialItem(SpecialItem.TYPE_SYSTEM_NOTIFICATION, "系统通知", null, "admin_notice"));
        }
        
        // A header is inserted whenever a contact's index differs from the previous one, so
        // contacts must arrive sorted by index to get one header per letter (A, B, A would give
        // two A headers). Each index must be non-null, because equals is called on it.
        String lastIndex = null;
        if (contacts != null && !contacts.isEmpty()) {
            for (Contact contact : contacts) {
                if (!contact.getIndex().equals(lastIndex)) {
                    lastIndex = contact.getIndex();
                    items.add(new SectionHeader(lastIndex));
                }
                items.add(contact);
            }
        }
        
        // The footer is always last, with count 0 when contacts is null.
        items.add(new FooterItem(contacts != null ? contacts.size() : 0));
        
        // The whole list is replaced, so every row is refreshed.
        notifyDataSetChanged();
    }
    
    /**
     * Returns the first header with that letter, or -1 if no contact has it. With three fixed rows
     * and contacts A, A, B, header "B" is at 6: rows 0–2 fixed, 3 header A, 4–5 contacts, 6 header
     * B.
     */
    public int findPositionByIndex(String index) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof SectionHeader && ((SectionHeader) item).getIndex().equals(index)) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof SpecialItem) {
            return VIEW_TYPE_SPECIAL;
        } else if (item instanceof SectionHeader) {
            return VIEW_TYPE_SECTION_HEADER;
        } else if (item instanceof Contact) {
            return VIEW_TYPE_CONTACT;
        } else if (item instanceof FooterItem) {
            return VIEW_TYPE_FOOTER;
        }
        // Unrecognized objects fall back to the contact type; onBindViewHolder then binds nothing
        // for them because its class checks fail.
        return VIEW_TYPE_CONTACT;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        
        switch (viewType) {
            case VIEW_TYPE_SPECIAL:
                View specialView = inflater.inflate(R.layout.item_contact_special, parent, false);
                return new SpecialViewHolder(specialView);
                
            case VIEW_TYPE_SECTION_HEADER:
                View sectionView = inflater.inflate(R.layout.item_contact_section_header, parent, false);
                return new SectionHeaderViewHolder(sectionView);
                
            case VIEW_TYPE_CONTACT:
                View contactView = inflater.inflate(R.layout.item_contact, parent, false);
                return new ContactViewHolder(contactView);
                
            case VIEW_TYPE_FOOTER:
                View footerView = inflater.inflate(R.layout.item_contact_footer, parent, false);
                return new FooterViewHolder(footerView);
                
            default:
                // Reached only for a type outside the four constants.
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        
        // Both the holder class and the item class are checked; a mismatched pair is left unbound.
        if (holder instanceof SpecialViewHolder && item instanceof SpecialItem) {
            ((SpecialViewHolder) holder).bind((SpecialItem) item);
        } else if (holder instanceof SectionHeaderViewHolder && item instanceof SectionHeader) {
            ((SectionHeaderViewHolder) holder).bind((SectionHeader) item);
        } else if (holder instanceof ContactViewHolder && item instanceof Contact) {
            ((ContactViewHolder) holder).bind((Contact) item);
        } else if (holder instanceof FooterViewHolder && item instanceof FooterItem) {
            ((FooterViewHolder) holder).bind((FooterItem) item);
        }
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * An inner (non-static) class, so its click lambdas can read the adapter's listener field.
     */
    private class SpecialViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView tvTitle;

        private TextView tvBadge;
        
        public SpecialViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);

            tvBadge = itemView.findViewById(R.id.tv_badge);
        }
        
        public void bind(SpecialItem item) {
            tvTitle.setText(item.getTitle());

            // A count of 0 hides the badge, 5 shows "5" and 150 shows "99+".
            int badge = item.getBadgeCount();
            if (badge > 0) {
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(badge > 99 ? "99+" : String.valueOf(badge));
            } else {
                tvBadge.setVisibility(View.GONE);
            }
            
            // Every case sets its own click listener, because holders are recycled across rows of
            // different types.
            switch (item.getType()) {
                case SpecialItem.TYPE_NEW_INVITATION:
                    ivIcon.setImageResource(R.drawable.ic_new_invite);
                    itemView.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onNewInvitationClick();
                        }
                    });
                    break;
                    
                case SpecialItem.TYPE_GROUP_CHAT:
                    ivIcon.setImageResource(R.drawable.ic_group_chat);
                    itemView.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onGroupChatClick();
                        }
                    });
                    break;
                    
                case SpecialItem.TYPE_SYSTEM_NOTIFICATION:
                    // A remote avatar is loaded as a circle when present; otherwise the bundled
                    // icon is used.
                    if (item.getAvatarUrl() != null && !item.getAvatarUrl().isEmpty()) {
                        ImageLoader.loadCircleImage(ivIcon.getContext(), item.getAvatarUrl(), ivIcon);
                    } else {
                        ivIcon.setImageResource(R.drawable.ic_system_notification);
                    }
                    // Starts the chat screen directly instead of going through the listener.
                    itemView.setOnClickListener(v -> {
                        Context context = itemView.getContext();
                        Intent intent = new Intent(context, ChatActivity.class);
                        // With no id, this falls back to the same fixed id as the default row;
                        // chat_id and toContactId always carry the same value.
                        intent.putExtra("chat_id", item.getToContactId() != null ? item.getToContactId() : "admin_notice");
                        intent.putExtra("chat_name", item.getTitle());
                        intent.putExtra("is_group", true);
                        intent.putExtra("toContactId", item.getToContactId() != null ? item.getToContactId() : "admin_notice");
                        context.startActivity(intent);
                    });
                    break;
            }
        }
    }
    
    private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSectionHeader;
        
        public SectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSectionHeader = itemView.findViewById(R.id.tv_section_header);
        }
        
        public void bind(SectionHeader item) {
            tvSectionHeader.setText(item.getIndex());
        }
    }
    
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContactCount;
        
        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            tvContactCount = itemView.findViewById(R.id.tv_contact_count);
        }
        
        public void bind(FooterItem item) {
            tvContactCount.setText(itemView.getContext().getString(R.string.contacts_count, item.getCount()));
        }
    }
    
    private class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivAvatar;
        private TextView tvName;
        private TextView tvDesc;
        
        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDesc = itemView.findViewById(R.id.tv_desc);
        }
        
        public void bind(Contact contact) {
            tvName.setText(contact.getDisplayName());
            // An empty string rather than null when there is no phone.
            tvDesc.setText(contact.getPhone() != null ? contact.getPhone() : "");
            
            if (contact.getAvatar() != null && !contact.getAvatar().isEmpty()) {
                ImageLoader.loadCircleImage(ivAvatar.getContext(), contact.getAvatar(), ivAvatar);
            } else {
                ivAvatar.setImageResource(R.drawable.default_avatar);
            }
            
            // Set on every bind so a recycled row reports the contact it now shows.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onContactClick(contact);
                }
            });
        }
    }
}
