package cz.selnolio.robotBluetoothControl.preference;

public class PreferenceItem{
    public String key;
    public String value;
    public Type type;
    /**
     * When set, the key is treated as a prefix. Export writes every stored preference whose key
     * starts with it. Import always builds items with this flag false.
     */
    public boolean isKeyPrefix;//this flag tells if that key is only part of key and of their key have preference key with this prefix in his own key
    public PreferenceItem(Type type, String value, String key, boolean isKeyPrefix){
        this.type = type;
        this.value = value;
        this.key = key;
        this.isKeyPrefix = isKeyPrefix;
    }
    public enum Type {INT, BOOLEAN, STRING};
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("type: ").append(type.name()).append(" value: ").append(value == null ? "NULL" : value).append(" key: ").append(key).append(" isKeyPrefix: ").append(isKeyPrefix);
        return sb.toString();
    }
}
