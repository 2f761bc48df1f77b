/* Stand-in for the host platform: an entity's id under an app. */
package kd.pccs.placs.common.utils.ext;

public class MetaDataUtil {
    public static String getEntityId(String appId, String name) {
        return appId + "_" + name;
    }
}
