package pmgt.pmpt.business;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PmPlanTplUtilTest {
    /** Saves a new object of the entity with the given name and value pairs. */
    static DynamicObject saved(String entity, Object... properties) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < properties.length; i += 2) {
            object.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    @Test
    void getProjectKindStageGivesTheStagesOfTheKindsSetting() {
        DynamicObject kind = saved("pmbs_projectkind");
        DynamicObject setting = saved("pmbs_prokindctrlsetting", "projectkind", kind);
        DynamicObjectCollection stages = setting.getDynamicObjectCollection("projectstageentry");
        stages.add(new DynamicObject(stages.getDynamicObjectType()));

        assertSame(stages, PmPlanTplUtil.getProjectKindStage(kind));
        assertNull(PmPlanTplUtil.getProjectKindStage(saved("pmbs_projectkind")));
    }
}
