/* Stand-in for the host platform: a bill status, its value of the stand-in's own choosing. */
package kd.pmgt.pmbs.common.enums;

public enum StatusEnum {
    TEMPSAVE;

    public String getValue() {
        return name().toLowerCase();
    }
}
