/*
 * Holds one address-book contact. getIndex yields the section letter the list is grouped by,
 * taking an explicitly set index first and otherwise deriving one from the display name. The
 * online and in-group flags are only written here.
 */
package com.android.qwx.qxim.data.model;

/**
 * 联系人
 */
public class Contact {

    private String id;
    private String displayName;
    private String avatar;
    private String phone;
    /** 通讯录分组字母 A-Z 或 # */
    private String index;
    private boolean online;
    private boolean isInGroup;

    public Contact() {
    }

    public Contact(String id, String displayName, String avatar) {
        this.id = id;
        this.displayName = displayName;
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Without an index set, the upper-cased first letter of the name when it is A-Z, otherwise "#".
     */
    public String getIndex() {
        // A set, non-empty index wins even when it is not a letter, so a caller can place a
        // contact in any section.
        if (index != null && !index.isEmpty()) {
            return index;
        }
        if (displayName != null && !displayName.isEmpty()) {
            // Only the first char is tested: "alice" upper-cases to 'A' and gives "A", while "张三"
            // or "1abc" stay outside 'A'..'Z' and fall through to "#".
            char first = Character.toUpperCase(displayName.charAt(0));
            if (first >= 'A' && first <= 'Z') {
                return String.valueOf(first);
            }
        }
        // A null or empty name also ends here, so every contact gets some section.
        return "#";
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setIsInGroup(boolean isInGroup) {
        this.isInGroup = isInGroup;
    }
}
