package cn.jpush.android.cache;

/**
 * Stands in for the JPush SDK cache key used by VivoPushHelper: a named string entry of Sp,
 * carrying the value to store (set) or the default to return (get).
 */
public class Key {

    final String name;
    String value;

    private Key(String name) {
        this.name = name;
    }

    /** Hash of the vendor and JPush configuration the vivo token was issued under. */
    public static Key ThirdPush_ClearFlag() {
        return new Key("ThirdPush_ClearFlag");
    }

    public Key set(String value) {
        this.value = value;
        return this;
    }
}
