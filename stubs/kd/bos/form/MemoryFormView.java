/*
 * Stand-in for the host platform: a form, its model and its page cache over one data entity. The
 * "save" operation saves the data entity; the last message shown is kept for the caller.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MemoryFormView implements IFormView, IDataModel, IPageCache {
    private final FormShowParameter showParameter;
    private final DynamicObject dataEntity;
    private final Map<String, String> cache = new HashMap<>();
    private String message;

    public MemoryFormView(String formId, String appId, DynamicObject dataEntity) {
        this.showParameter = new FormShowParameter(formId, appId);
        this.dataEntity = dataEntity;
    }

    public String getMessage() {
        return message;
    }

    public IDataModel getModel() {
        return this;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IPageCache getPageCache() {
        return this;
    }

    public void showMessage(String message) {
        this.message = message;
    }

    /**
     * Does nothing here; the platform refreshes the client's control.
     */
    public void updateView(String key) {
    }

    /**
     * Only "save" has an effect here and it saves directly; the platform runs any named operation
     * with its validations and plugins.
     */
    public void invokeOperation(String operation) {
        if ("save".equals(operation)) {
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    public void updateEntryCache(DynamicObjectCollection entry) {
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
