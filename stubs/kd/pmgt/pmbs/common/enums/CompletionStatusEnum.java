/* Stand-in for the host platform: a completion status, its value of the stand-in's own choosing. */
package kd.pmgt.pmbs.common.enums;

public enum CompletionStatusEnum {
    UNSTART;

    public String getValue() {
        return name().toLowerCase();
    }
}
