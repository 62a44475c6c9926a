/*
 * Shows Contact rows for multi-selection, each with an avatar, a name and a checkbox. The contact
 * list belongs to the caller and is read by position, so the caller's in-place changes appear
 * after it calls notifyDataSetChanged. Tapping a row flips its checkbox, records the id in
 * selectedContactIds and reports the change to the listener. bind restores each row's check state
 * from that set, so recycled rows and filtered lists show the right state. Ids in
 * existingMemberIds are drawn checked, disabled and dimmed, and taps on them are ignored.
 */
package com.android.qwx.qxim.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.model.Contact;
import com.android.qwx.qxim.utils.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 联系人选择适配器
 * 用于群聊中选择联系人（多选）
 */
public class ContactSelectionAdapter extends RecyclerView.Adapter<ContactSelectionAdapter.ViewHolder> {

    private Context context;
    private List<Contact> contacts;
    private List<String> existingMemberIds;
    /**
     * Selection is kept by contact id rather than by position, so a selected contact stays checked
     * when search filtering moves it to a different row.
     */
    private Set<String> selectedContactIds = new HashSet<>();
    /**
     * Optional; while it is null, selection is only tracked inside this adapter.
     */
    private OnContactSelectListener listener;

    public interface OnContactSelectListener {
        void onContactSelected(Contact contact, boolean isSelected);
    }

    public ContactSelectionAdapter(Context context, List<Contact> contacts, List<String> existingMemberIds) {
        this.context = context;
        this.contacts = contacts;
        this.existingMemberIds = existingMemberIds;
    }

    public void setOnContactSelectListener(OnContactSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact_selection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        holder.bind(contact);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImageView;
        TextView nameTextView;
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImageView = itemView.findViewById(R.id.iv_avatar);
            nameTextView = itemView.findViewById(R.id.tv_name);
            checkBox = itemView.findViewById(R.id.cb_select);
            
            // 点击整个项目进行选择
            itemView.setOnClickListener(v -> {
                // Returns NO_POSITION while the list is being changed, and such a tap is ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Contact contact = contacts.get(position);
                
                // 如果是已存在的成员，不允许选择
                if (existingMemberIds.contains(contact.getId())) {
                    return;
                }
                
                // Toggles from the checkbox's current state, which bind keeps equal to
                // selectedContactIds for selectable rows.
                boolean isSelected = !checkBox.isChecked();
                checkBox.setChecked(isSelected);
                
                if (isSelected) {
                    selectedContactIds.add(contact.getId());
                } else {
                    selectedContactIds.remove(contact.getId());
                }
                
                if (listener != null) {
                    listener.onContactSelected(contact, isSelected);
                }
            });
            
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // CheckBox点击事件由itemView的点击事件处理
            });
        }

        public void bind(Contact contact) {
            nameTextView.setText(contact.getDisplayName());
            
            // 加载头像
            String avatarUrl = contact.getAvatar();
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                // Falls back to the default avatar drawable when the avatar URL is null or empty.
                ImageLoader.loadImage(context, avatarUrl, avatarImageView, R.drawable.ic_avatar_default);
            } else {
                avatarImageView.setImageResource(R.drawable.ic_avatar_default);
            }
            
            // 设置选择状态
            boolean isSelected = selectedContactIds.contains(contact.getId());
            // Holders are reused across contacts, so every bind resets the check state, and each
            // branch below resets enabled state, alpha and text color.
            checkBox.setChecked(isSelected);
            
            // 如果是已存在的成员，显示为已选中且不可选择
            if (existingMemberIds.contains(contact.getId())) {
                // Existing members override the stored selection and are always shown checked but
                // cannot be toggled.
                checkBox.setEnabled(false);
                checkBox.setChecked(true);
                itemView.setAlpha(0.5f);
                nameTextView.setTextColor(context.getResources().getColor(R.color.text_secondary));
            } else {
                checkBox.setEnabled(true);
                itemView.setAlpha(1.0f);
                nameTextView.setTextColor(context.getResources().getColor(R.color.text_primary));
            }
        }
    }
}
