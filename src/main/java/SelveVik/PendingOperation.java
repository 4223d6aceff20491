/*
 * Holds one deferred callback to an FtpClientEngine. A prepare method stores its arguments and
 * sets kind; execute later makes the matching handler call and then signals target through
 * HashtableUtil.signal. Only one call fits at a time, so preparing again before execute overwrites
 * the earlier one.
 */
package SelveVik;

class PendingOperation {
    private FtpClientEngine callback = null;
    private Object target = null;
    private int kind = 0;
    private int index = 0;
    private String name = "";
    private String qualifier = "";
    private boolean flag = false;
    private long longValue1 = 0;
    private long longValue2 = 0;
    private byte[] data = CryptoConfigBase.EMPTY_BYTES;
    private String label = "";

    PendingOperation(FtpClientEngine listener, Object target) {
        callback = listener;
        this.target = target;
    }

    void execute() {
        int code = kind;
        // kind is cleared before the handler runs, so isEmpty is true during and after the call.
        // Kind 0 calls no handler but still signals.
        kind = 0;

        switch (code) {
            case 1:
                callback.handleIndex(index);
                break;
            case 2:
                callback.handleNamed(name, qualifier, flag, longValue1, label);
                break;
            case 3:
                callback.handleData(index, longValue2, data);
                break;
            case 4:
                callback.handleStatus(index);
                break;
        }

        HashtableUtil.signal(target);
    }

    boolean isEmpty() {
        return kind == 0;
    }

    void prepareIndex(int value) {
        index = value;
        kind = 1;
    }

    void prepareNamed(String first, String second, boolean flag, long value, String third) {
        this.name = first;
        this.qualifier = second;
        this.flag = flag;
        this.longValue1 = value;
        label = third;
        kind = 2;
    }

    void prepareData(int value, long other, byte[] data) {
        index = value;
        longValue2 = other;
        this.data = data;
        kind = 3;
    }

    void prepareIndexAlt(int status) {
        index = status;
        kind = 4;
    }
}
