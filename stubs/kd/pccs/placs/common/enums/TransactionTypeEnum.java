/* Stand-in for the host platform: a transaction type, its value of the stand-in's own choosing. */
package kd.pccs.placs.common.enums;

public enum TransactionTypeEnum {
    RESULT;

    public String getValue() {
        return name().toLowerCase();
    }
}
