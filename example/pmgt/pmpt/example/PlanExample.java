/*
 * Plays the host's part over the stand-in in stubs/: saves a project with its stage and approval,
 * transaction types and plan-template tasks, opens a master plan form and imports the template
 * tasks into it with PmPlanTplUtil.generateTaskListBySelectTask, then prints the saved plan's rows.
 * It then saves work hours of two users on two of those rows and prints the logged-in user's hours
 * of this week from PmWorkHoursHelper.batchQueryWorkHours.
 */
package pmgt.pmpt.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MemoryFormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import pmgt.pmpt.business.PmPlanTplUtil;
import pmgt.pmpt.business.PmWorkHoursHelper;

/**
 * Runs the plan-template import and the work-hour query once over in-memory data and prints what
 * they produce; the tests reuse its static helpers with, saved, addRow, row and time.
 */
public class PlanExample {
    /** Sets the given name and value pairs on the object. */
    public static DynamicObject with(DynamicObject object, Object... properties) {
        // Reads the arguments as name, value pairs, so ("name", "Ann", "level", 1) sets two
        // properties; a trailing name without a value throws ArrayIndexOutOfBoundsException, and a
        // name slot that is not a String throws ClassCastException.
        for (int i = 0; i < properties.length; i += 2) {
            object.set((String) properties[i], properties[i + 1]);
        }
        return object;
    }

    /** Saves a new object of the entity with the given name and value pairs. */
    public static DynamicObject saved(String entity, Object... properties) {
        // The type comes from the entity name alone, and the object is saved before it is
        // returned, so later loads and filters by this entity can find it.
        DynamicObject object = with(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), properties);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Adds a row of the collection's type with the given name and value pairs. */
    public static DynamicObject addRow(DynamicObjectCollection collection, Object... properties) {
        // The row takes the collection's own entry type so it matches its siblings; nothing is
        // saved here, the row only lives in its owner's collection.
        DynamicObject row = with(new DynamicObject(collection.getDynamicObjectType()), properties);
        collection.add(row);
        return row;
    }

    /** The row of the given name. */
    public static DynamicObject row(DynamicObjectCollection rows, String name) {
        // Linear search where the first match wins and null means no row has that name; rows whose
        // name is null never match, and a null name argument throws NullPointerException.
        return rows.stream().filter(row -> name.equals(row.get("name"))).findFirst().orElse(null);
    }

    /** A date written as yyyy-MM-dd HH:mm. */
    public static Date time(String text) throws ParseException {
        // Parsed in the JVM's default time zone; text without the hour and minute part throws
        // ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    public static void main(String[] args) throws ParseException {
        // The user is saved first and made the logged-in user because the work-hour query below
        // returns only the current user's records, which is why Ben's hours never print.
        DynamicObject user = saved("bos_user", "name", "Ann");
        RequestContext.get().setUserId(user.getPkValue().toString());
        DynamicObject project = saved("pmas_project", "name", "Harbour bridge");
        DynamicObject stage = saved("pmbs_projectstage", "name", "Design stage");
        // Without an approval for the project no project status is made for a stage, as the last
        // PmPlanTplUtil test checks, so Drawings would print no stage.
        saved("pmas_pro_approval", "pro", project);
        // Only tasks carrying this result type keep their result documents in the plan, as the
        // PmPlanTplUtil test expects; the "review" type gives Review a contrasting type.
        DynamicObject resultType = saved("pmpt_transactiontype", "number", TransactionTypeEnum.RESULT.getValue());
        DynamicObject reviewType = saved("pmpt_transactiontype", "number", "review");

        // Design is the non-leaf root, and Drawings and Review hang under it as leaves, so the
        // import should give Design level 1 and its children level 2.
        DynamicObject design = saved("pmpt_plantpltask", "name", "Design", "number", "T1", "taskseq", 1, "isleaf", false);
        DynamicObject drawings = saved("pmpt_plantpltask", "name", "Drawings", "number", "T1.1", "taskseq", 2,
                "isleaf", true, "parent", design, "projectstage", stage);
        addRow(drawings.getDynamicObjectCollection("transactiontype"), "fbasedataid", resultType);
        addRow(drawings.getDynamicObjectCollection("taskresultdocdetail"), "resultname", "Drawing set", "force", true);
        DynamicObject guide = saved("bd_attachment", "name", "guide.docx", "description", "Drawing guide");
        addRow(drawings.getDynamicObjectCollection("relevantdoc"), "fbasedataid", guide);
        DynamicObject review = saved("pmpt_plantpltask", "name", "Review", "number", "T1.2", "taskseq", 3,
                "isleaf", true, "parent", design);
        addRow(review.getDynamicObjectCollection("transactiontype"), "fbasedataid", reviewType);

        // The plan is only built here; loading it back below finds it because the import saves the
        // form's data entity, which the test also asserts.
        DynamicObject plan = with(new DynamicObject(EntityMetadataCache.getDataEntityType("pmpt_masterplan")),
                "project", project, "majortype", saved("pmbs_majortype", "name", "Civil"));
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("taskentity");
        // A root row with pid 0L that is already in the plan, so imported rows are appended after
        // it rather than into an empty list.
        addRow(rows, "id", ORM.create().genLongIds(rows.getDynamicObjectType(), 1)[0], "name", "Kick-off",
                "number", "K1", "level", 1, "pid", 0L);
        // The form id decides how the import places root rows: a special plan puts them under the
        // first row, while this master plan keeps them at the root.
        MemoryFormView view = new MemoryFormView("pmpt_masterplan", "pmpt", plan);
        List<Long> templateIds = Arrays.asList((Long) design.getPkValue(), (Long) drawings.getPkValue(), (Long) review.getPkValue());
        // The view's entry is this plan's own "taskentity" collection, so the imported rows show
        // up in rows, which the parent lookup and row() below search.
        PmPlanTplUtil.generateTaskListBySelectTask(templateIds, view);

        DynamicObject savedPlan = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "pmpt_masterplan");
        System.out.println("Saved plan's task rows:");
        for (DynamicObject row : savedPlan.getDynamicObjectCollection("taskentity")) {
            // Parents are found by matching each row's pid against row pks; a root row's pid 0L
            // matches none and prints "-".
            DynamicObject parent = rows.stream().filter(other -> other.getPkValue().equals(row.get("pid"))).findFirst().orElse(null);
            // Only Drawings' template has a project stage here, so the other rows have no status
            // and print "-".
            DynamicObject status = row.getDynamicObject("projectstatus");
            System.out.printf("%-8s %-5s level %d  parent %-7s stage %-13s result docs %d  reference docs %d%n",
                    row.get("name"), row.get("number"), row.getInt("level"), parent == null ? "-" : parent.get("name"),
                    status == null ? "-" : status.get("stagename"), row.getDynamicObjectCollection("taskresultdocentry").size(),
                    row.getDynamicObjectCollection("taskreferdocentry").size());
        }
        // The view keeps only the last message shown; null means the import showed none.
        if (view.getMessage() != null) {
            System.out.println("Message: " + view.getMessage());
        }

        // Work hours refer to the plan's rows, not the template tasks they were copied from.
        DynamicObject drawingsRow = row(rows, "Drawings");
        DynamicObject reviewRow = row(rows, "Review");
        DynamicObject otherUser = saved("bos_user", "name", "Ben");
        // Ann has two records on Drawings on one day, one on Drawings a week earlier and one on
        // Review; Ben has one on Review.
        saved("pmpt_workhours", "task", drawingsRow, "creator", user, "workdate", time("2026-12-15 00:00"), "modifytime", time("2026-12-15 10:00"), "actualhour", 3.5);
        saved("pmpt_workhours", "task", drawingsRow, "creator", user, "workdate", time("2026-12-15 00:00"), "modifytime", time("2026-12-15 17:00"), "actualhour", 4.0);
        saved("pmpt_workhours", "task", drawingsRow, "creator", user, "workdate", time("2026-12-09 00:00"), "modifytime", time("2026-12-09 17:00"), "actualhour", 2.0);
        saved("pmpt_workhours", "task", reviewRow, "creator", user, "workdate", time("2026-12-14 00:00"), "modifytime", time("2026-12-14 17:00"), "actualhour", 1.5);
        saved("pmpt_workhours", "task", reviewRow, "creator", otherUser, "workdate", time("2026-12-16 00:00"), "modifytime", time("2026-12-16 17:00"), "actualhour", 6.0);
        // Seven comma-separated days; with "2" the query keeps only records whose work date is one
        // of them, so Drawings' record from the week before is dropped.
        String thisWeek = "2026-12-14,2026-12-15,2026-12-16,2026-12-17,2026-12-18,2026-12-19,2026-12-20";
        // Per task, records come ordered by work date ascending and then by modify time
        // descending, so Drawings prints 4.0 h before 3.5 h and Review prints only Ann's 1.5 h.
        Map<Long, List<DynamicObject>> hours = PmWorkHoursHelper.batchQueryWorkHours(
                Set.of((Long) drawingsRow.getPkValue(), (Long) reviewRow.getPkValue()), "2", thisWeek, null, null);
        System.out.println("Ann's work hours of the week 2026-12-14 to 2026-12-20:");
        for (DynamicObject task : new DynamicObject[]{drawingsRow, reviewRow}) {
            System.out.print(task.get("name") + ":");
            for (DynamicObject workHour : hours.get((Long) task.getPkValue())) {
                // %tF prints the date as yyyy-MM-dd, and %.1f needs actualhour to be a number,
                // which it is because the records were saved with double values.
                System.out.printf("  %tF %.1f h", workHour.get("workdate"), workHour.get("actualhour"));
            }
            System.out.println();
        }
    }
}
