package SelveVik;

class KeyBuilder extends PositionedBase {
    public String buildKey(String dbName, String objectName, String recordName) {
        String key = recordName + '\u0000' + dbName + '\u0000' + objectName;
        if (this.position != -1) {
            key = StringUtil.encode(this.position, key);
            if (this.position == 1) {
                key = key.replace("\r", "").replace("\n", "");
            }
        }
        return key;
    }
}
