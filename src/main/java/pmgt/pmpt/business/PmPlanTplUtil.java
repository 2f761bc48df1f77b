/*
 * Turns plan-template tasks picked by the user into new rows of the open plan form's "taskentity"
 * entry, then saves the form. generateTaskListBySelectTask gathers the names, numbers and ids of
 * rows already in the entry and reads the template-id-to-row-id map kept in the page cache under
 * "oldIdToNewId". It then copies each enabled template task into a new row with its parent link,
 * level, transaction types, result documents and reference documents, and writes the grown map
 * back to the cache. setTx and initNewProStatus serve that copy. setPreTask and
 * getProjectKindStage are separate helpers for pre-task links and project-kind stages.
 */
package pmgt.pmpt.business;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class PmPlanTplUtil {
    /**
     * planTplTasks must be a List of template task ids. Duplicate names or numbers are gathered
     * into one message shown after the loop, so one clash does not stop the other tasks from being
     * added.
     */
    public static void generateTaskListBySelectTask(Object planTplTasks, IFormView formView) {
        IDataModel dataModel = formView.getModel();
        DynamicObject projectPlan = dataModel.getDataEntity();
        DynamicObjectCollection taskEntryCol = dataModel.getEntryEntity("taskentity");
        DynamicObject project = projectPlan.getDynamicObject("project");
        DynamicObject majorType = projectPlan.getDynamicObject("majortype");
        String formId = formView.getFormShowParameter().getFormId();
        String appId = formView.getFormShowParameter().getAppId();
        // The form id's prefix before the first underscore overrides the show parameter's app id,
        // so for a form id "abc_masterplan" entity ids are resolved under "abc".
        if (StringUtils.isNotBlank(formId)) {
            appId = formId.split("_")[0];
        }

        List<String> oldTaskNames = new ArrayList<>(10);
        List<String> oldTaskNumbers = new ArrayList<>(10);
        Map<String, DynamicObject> tplTaskIdMap = new HashMap<>(16);

        for(int i = 0; i < taskEntryCol.size(); ++i) {
            DynamicObject task = taskEntryCol.get(i);
            // On a special plan linked to a master task, row 0 is the linked master task's row. It
            // is left out of the duplicate checks and the parent map. Every other row is always
            // included.
            if (!MetaDataUtil.getEntityId(appId, "specialplan").equals(formId) || i != 0 || projectPlan.getDynamicObject("relatedmastertask") == null) {
                oldTaskNames.add(task.get("name").toString());
                oldTaskNumbers.add(task.get("number").toString());
                tplTaskIdMap.put(task.getPkValue().toString(), task);
            }
        }

        // The cached map survives earlier imports on this page and links template task ids to the
        // row ids created from them.
        String pageCache = formView.getPageCache().get("oldIdToNewId");
        JSONObject pageCacheIds = pageCache != null ? JSONObject.parseObject(pageCache) : new JSONObject();
        JSONObject srcOldIdToNewId = new JSONObject();
        // Only pairs whose row id still exists in the entry are kept, so rows deleted since the
        // last import no longer act as parents.
        for(String key : pageCacheIds.keySet()) {
            String value = pageCacheIds.getString(key);
            for(DynamicObject task : taskEntryCol) {
                if (value.equals(task.getPkValue().toString())) {
                    srcOldIdToNewId.put(key, value);
                    break;
                }
            }
        }

        List<Long> taskIdList = (List) planTplTasks;
        QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
        // Sorting by taskseq ascending processes parents before their children, provided the
        // template numbers them that way. A child then finds its parent's new row through
        // tplTaskIdMap.
        DynamicObject[] planTplTaskListCol = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "plantpltask"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, longnumber, level, fullname, isleaf, parent, controllevel, spectype, tasktype, transactiontype, absoluteduration, pretask, pretaskid, logical, relativeduration, responsiblepost, associatepost, relevantdoc, disable, taskseq,taskresultdocdetail.resultname,taskresultdocdetail.force,taskresultdocdetail.frequency,taskresultdocdetail.resultdescription,taskresultdocdetail.attachtype,taskresultdocdetail.templatefile,projectstage", new QFilter[]{taskIdFilter}, "taskseq asc");
        StringBuilder errorStr = new StringBuilder();
        DynamicObjectType taskDt = taskEntryCol.getDynamicObjectType();
        JSONObject oldIdToNewId = new JSONObject();
        if (planTplTaskListCol.length > 0) {
            ORM orm = ORM.create();
            // One id is reserved per loaded template task. Ids are used only as rows are actually
            // created, so skipped or disabled tasks leave reserved ids unused.
            long[] taskIds = orm.genLongIds(taskDt, planTplTaskListCol.length);
            int index = 0;

            for(DynamicObject planTplTask : planTplTaskListCol) {
                boolean disAble = planTplTask.getBoolean("disable");
                if (!disAble) {
                    // A leaf whose name already exists is reported as an error. A non-leaf whose
                    // name already exists fails both branches and is skipped silently, so its
                    // existing row serves as the parent for its children.
                    if (planTplTask.getBoolean("isleaf") && oldTaskNames.contains(planTplTask.get("name").toString())) {
                        errorStr.append(String.format(ResManager.loadKDString("任务名称：%s已存在。", "PmPlanTplUtil_5", "pmgt-pmpt-business"), planTplTask.get("name")));
                    } else if (planTplTask.getBoolean("isleaf") || !oldTaskNames.contains(planTplTask.get("name").toString())) {
                        // Only leaves are checked for duplicate numbers. A non-leaf with a new
                        // name is created even if its number is already used.
                        if (planTplTask.getBoolean("isleaf") && oldTaskNumbers.contains(planTplTask.get("number").toString())) {
                            errorStr.append(String.format(ResManager.loadKDString("任务编码：%s已存在。", "PmPlanTplUtil_6", "pmgt-pmpt-business"), planTplTask.get("number")));
                        } else {
                            DynamicObject newTask = new DynamicObject(taskDt);
                            Long taskId = taskIds[index++];
                            newTask.set("id", taskId);
                            newTask.set("taskproject", project);
                            newTask.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());
                            // The row keeps the template's taskseq as its seq, the task type as
                            // its source and plan type, and starts unstarted, temp-saved and
                            // enabled.
                            newTask.set("seq", planTplTask.get("taskseq"));
                            newTask.set("belongplantype", majorType);
                            newTask.set("tasksource", majorType);
                            newTask.set("name", planTplTask.get("name"));
                            newTask.set("number", planTplTask.get("number"));
                            newTask.set("status", StatusEnum.TEMPSAVE.getValue());
                            newTask.set("enable", EnableEnum.ENABLE.getValue());
                            newTask.set("isleaf", planTplTask.get("isleaf"));
                            // The template's parent id is first translated through the cached map
                            // of earlier imports. If there is no entry, the raw template id is
                            // used, which matches a row created earlier in this same loop.
                            Object parent = srcOldIdToNewId.get(planTplTask.get("parent_id")) == null ? planTplTask.get("parent_id") : srcOldIdToNewId.get(planTplTask.get("parent_id"));
                            DynamicObject parentTask = tplTaskIdMap.get(parent.toString());
                            // Without a parent row, pid is 0 and level is 1. With a parent at
                            // level 2, pid is the parent's primary key and level is 3.
                            Object pId = parentTask == null ? 0 : parentTask.getPkValue();
                            newTask.set("pid", pId);
                            newTask.set("level", parentTask == null ? 1 : parentTask.getInt("level") + 1);
                            newTask.set("logical", planTplTask.getString("logical"));
                            newTask.set("controllevel", planTplTask.getDynamicObject("controllevel"));
                            newTask.set("tasktype", planTplTask.getDynamicObject("tasktype"));
                            newTask.set("responsiblepost", planTplTask.get("responsiblepost"));
                            newTask.set("associatepost", planTplTask.get("associatepost"));
                            newTask.set("templatetask", planTplTask.getPkValue());
                            newTask.set("absoluteduration", planTplTask.get("absoluteduration"));
                            newTask.set("relativeduration", planTplTask.get("relativeduration"));
                            QFilter projectIdFilter;
                            // On a master plan, a task tied to a project stage gets that project's
                            // status record for the stage. If no record exists, one is created.
                            // initNewProStatus returns null when the project has no approval, so
                            // projectstatus can end up null.
                            if (MetaDataUtil.getEntityId(appId, "masterplan").equals(formId)) {
                                if (planTplTask.getDynamicObject("projectstage") != null) {
                                    projectIdFilter = new QFilter("project", "=", project.getPkValue());
                                    projectIdFilter.and(new QFilter("projectstage", "=", planTplTask.getDynamicObject("projectstage").getPkValue()));
                                    String selectProperties = String.join(",", "project", "projectstage", "statuspercent");
                                    DynamicObject[] proStatusArray = BusinessDataServiceHelper.load("pmas_prostatus", selectProperties, projectIdFilter.toArray());
                                    DynamicObject proStatus;
                                    if (proStatusArray.length > 0) {
                                        proStatus = proStatusArray[0];
                                        newTask.set("projectstatus", proStatus);
                                    } else {
                                        proStatus = initNewProStatus(project, planTplTask.getDynamicObject("projectstage"));
                                        newTask.set("projectstatus", proStatus);
                                    }
                                }

                                newTask.set("specialtype", planTplTask.get("spectype"));
                            } else if (MetaDataUtil.getEntityId(appId, "specialplan").equals(formId)) {
                                newTask.set("specialtype", majorType);
                            }

                            DynamicObjectCollection transactiontype = null;
                            if (null != planTplTask.get("transactiontype")) {
                                // The transaction types are copied with fresh entry ids rather
                                // than shared with the template row.
                                transactiontype = (DynamicObjectCollection)planTplTask.get("transactiontype");
                                setTx(transactiontype, newTask, orm);
                            }

                            boolean showResultDoc = false;
                            // Each transaction type is loaded one at a time. If any has the RESULT
                            // number, the template's result-document lines are copied.
                            if (transactiontype != null) {
                                for(DynamicObject tx : transactiontype) {
                                    Long baseDataId = tx.getLong("fbasedataid_id");
                                    DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(appId, "transactiontype"));
                                    if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                                        showResultDoc = true;
                                    }
                                }
                            }

                            if (showResultDoc) {
                                DynamicObjectCollection taskResultDocEntryCol = newTask.getDynamicObjectCollection("taskresultdocentry");
                                DynamicObjectType taskResultDocDT = taskResultDocEntryCol.getDynamicObjectType();
                                DynamicObjectCollection planTplTaskResultDocEntryCol = planTplTask.getDynamicObjectCollection("taskresultdocdetail");
                                // Copied result documents are numbered from 1 in template order,
                                // whatever seq values the template lines carried.
                                int seq = 1;

                                for(DynamicObject planTplTaskResultDocEntry : planTplTaskResultDocEntryCol) {
                                    DynamicObject newTaskResultDoc = new DynamicObject(taskResultDocDT);
                                    newTaskResultDoc.set("seq", seq++);
                                    newTaskResultDoc.set("resultname", planTplTaskResultDocEntry.get("resultname"));
                                    newTaskResultDoc.set("attachtype", planTplTaskResultDocEntry.get("attachtype"));
                                    newTaskResultDoc.set("templatefile", planTplTaskResultDocEntry.get("templatefile"));
                                    newTaskResultDoc.set("force", planTplTaskResultDocEntry.get("force"));
                                    newTaskResultDoc.set("frequency", planTplTaskResultDocEntry.get("frequency"));
                                    newTaskResultDoc.set("resultdescription", planTplTaskResultDocEntry.get("resultdescription"));
                                    taskResultDocEntryCol.add(newTaskResultDoc);
                                }
                            }

                            // Each related document on the template becomes one reference-document
                            // row, holding a one-item attachment collection plus that file's name
                            // and description.
                            DynamicObjectCollection referDocEntryCol = newTask.getDynamicObjectCollection("taskreferdocentry");
                            DynamicObjectType referDocEntryDT = referDocEntryCol.getDynamicObjectType();
                            DynamicObjectCollection relevantDocCol = planTplTask.getDynamicObjectCollection("relevantdoc");

                            for(DynamicObject relevantDoc : relevantDocCol) {
                                DynamicObject newReferDocEntry = new DynamicObject(referDocEntryDT);
                                DynamicObjectCollection referDocCol = newReferDocEntry.getDynamicObjectCollection("attachment");
                                DynamicObjectType referDocDT = referDocCol.getDynamicObjectType();
                                DynamicObject newReferDoc = new DynamicObject(referDocDT);
                                DynamicObject relevantFile = relevantDoc.getDynamicObject("fbasedataid");
                                newReferDoc.set("fbasedataid", relevantFile);
                                String docxName = relevantFile.getString("name");
                                String description = relevantFile.getString("description");
                                newReferDocEntry.set("referdocname", docxName);
                                newReferDocEntry.set("description", description);
                                referDocCol.add(newReferDoc);
                                newReferDocEntry.set("attachment", referDocCol);
                                referDocEntryCol.add(newReferDocEntry);
                            }

                            taskEntryCol.add(newTask);
                            // Registering the template id here lets later children in this loop
                            // resolve this row as their parent. The oldIdToNewId entry carries the
                            // link into the page cache for later imports.
                            tplTaskIdMap.put(planTplTask.getPkValue().toString(), newTask);
                            oldIdToNewId.put(planTplTask.getPkValue().toString(), taskId);
                        }
                    }
                }
            }

            // New mappings are merged over the pruned cached ones. Re-importing the same template
            // task therefore replaces its earlier mapping.
            srcOldIdToNewId.putAll(oldIdToNewId);
            formView.getPageCache().put("oldIdToNewId", JSONObject.toJSONString(srcOldIdToNewId));
        }

        if (errorStr.length() > 0) {
            formView.showMessage(errorStr.toString());
        }

        DynamicObject relatedMasterTask = projectPlan.getDynamicObject("relatedmastertask");
        // On a special plan linked to a master task, row 0 becomes the root. Every later row whose
        // pid is null or 0, whether new or existing, is placed under it one level below the root's
        // level.
        if (MetaDataUtil.getEntityId(appId, "specialplan").equals(formId) && relatedMasterTask != null && !taskEntryCol.isEmpty()) {
            DynamicObject taskEntry = taskEntryCol.get(0);

            for(int i = 1; i < taskEntryCol.size(); ++i) {
                DynamicObject taskObj = taskEntryCol.get(i);
                Long pid = taskObj.getLong("pid");
                if (pid == null || pid == 0L) {
                    taskObj.set("pid", taskEntry.getPkValue());
                    taskObj.set("level", taskEntry.getInt("level") + 1);
                }
            }
        }

        // The entry cache and the grid are refreshed before the save operation runs, so the save
        // sees the rows added and re-parented here.
        dataModel.updateEntryCache(taskEntryCol);
        formView.updateView("taskentity");
        formView.invokeOperation("save");
    }

    /**
     * Only rows with no "relationtask" take part, both as lookup targets and as rows that get
     * updated. If two of them share a name, the later one wins in the name map.
     */
    protected static void setPreTask(DynamicObjectCollection taskEntryCol) {
        Map<String, Object> taskNameMap = new HashMap<>(16);
        List<DynamicObject> taskEntryCols = taskEntryCol.stream().filter((task) -> {
            return task.getDynamicObject("relationtask") == null;
        }).collect(Collectors.toList());

        for(DynamicObject task : taskEntryCols) {
            taskNameMap.put(task.getString("name"), task);
        }

        for(DynamicObject task : taskEntryCols) {
            // A non-blank pretask is swapped for the row in this collection with the same name, or
            // null if none matches. A row with no pretask has its "logical" setting cleared.
            if (StringUtils.isNotBlank(task.getString("pretask"))) {
                task.set("pretask", taskNameMap.get(task.getDynamicObject("pretask").getString("name")));
            } else {
                task.set("logical", null);
            }
        }

    }

    /**
     * Builds a new collection with one entry per source entry and a freshly generated pkid for
     * each, keeping only the base-data reference and its id. The new task therefore never holds
     * the template's own entries. An empty source yields an empty collection.
     */
    protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {
        DynamicObjectType type = transactiontype.getDynamicObjectType();
        long[] longIds = orm.genLongIds(type, transactiontype.size());
        DynamicObjectCollection newCollect = new DynamicObjectCollection();

        for(int i = 0; i < transactiontype.size(); ++i) {
            DynamicObject tx = transactiontype.get(i);
            DynamicObject newtx = new DynamicObject(type);
            newtx.set("pkid", longIds[i]);
            newtx.set("fbasedataid", tx.get("fbasedataid"));
            newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));
            newCollect.add(newtx);
        }

        newTask.set("transactiontype", newCollect);
    }

    /**
     * Returns null when projectKind is null or no setting exists for it. When several settings
     * match, only the first loaded one's stage entry is returned.
     */
    public static DynamicObjectCollection getProjectKindStage(DynamicObject projectKind) {
        DynamicObjectCollection stageentry = null;
        if (projectKind != null) {
            QFilter filter = new QFilter("projectkind", "=", projectKind.getPkValue());
            DynamicObject[] projectstageentries = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "projectstageentry,projectstage", new QFilter[]{filter});
            if (projectstageentries.length > 0) {
                stageentry = projectstageentries[0].getDynamicObjectCollection("projectstageentry");
            }
        }

        return stageentry;
    }

    /**
     * Creates and saves a status record only when the project has an approval and no record exists
     * yet for this project and stage. Otherwise it returns null and saves nothing.
     */
    public static DynamicObject initNewProStatus(DynamicObject project, DynamicObject stage) {
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        QFilter projectIdFilter = new QFilter("project", "=", project.getPkValue());
        projectIdFilter.and(new QFilter("projectstage", "=", stage.getPkValue()));
        boolean exists = QueryServiceHelper.exists("pmas_prostatus", new QFilter[]{projectIdFilter});
        if (approval != null && !exists) {
            // The new record links the approval, project and stage and copies the stage name. Its
            // status and percentage start empty.
            DynamicObject proStatus = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_prostatus"));
            proStatus.set("proapproval", approval);
            proStatus.set("project", project.getPkValue());
            proStatus.set("projectstage", stage.getPkValue());
            proStatus.set("stagename", stage.getString("name"));
            proStatus.set("projectstatus", null);
            proStatus.set("statuspercent", null);
            SaveServiceHelper.save(new DynamicObject[]{proStatus});
            return proStatus;
        } else {
            return null;
        }
    }
}
