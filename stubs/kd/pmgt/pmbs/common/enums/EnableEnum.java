/* Stand-in for the host platform: an enable state, its value of the stand-in's own choosing. */
package kd.pmgt.pmbs.common.enums;

public enum EnableEnum {
    ENABLE;

    public String getValue() {
        return name().toLowerCase();
    }
}
