/* Stand-in for the host platform: an open form. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void showMessage(String message);

    void updateView(String key);

    void invokeOperation(String operation);
}
