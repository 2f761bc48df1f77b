/*
 * Checks PmPlanTplUtil against in-memory data: each test saves template tasks or settings with
 * PlanExample's helpers, calls one PmPlanTplUtil method and asserts on the form's task rows, the
 * stored project statuses or the view's last message. JUnit makes a new instance for each test, so
 * the field initializers give every test its own project and stage. The stored data is not cleared
 * between tests, so statuses are looked up by this test's project rather than counted overall.
 */
package pmgt.pmpt.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pmgt.pmpt.example.PlanExample.addRow;
import static pmgt.pmpt.example.PlanExample.saved;
import static pmgt.pmpt.example.PlanExample.with;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MemoryFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import pmgt.pmpt.example.PlanExample;

class PmPlanTplUtilTest {
    private final DynamicObject project = saved("pmas_project");
    private final DynamicObject stage = saved("pmbs_projectstage", "name", "Design stage");

    /** A saved plan-template task; "parent" may be null. */
    static DynamicObject template(String name, String number, int seq, DynamicObject parent, boolean leaf) {
        return saved("pmpt_plantpltask", "name", name, "number", number, "taskseq", seq, "parent", parent, "isleaf", leaf);
    }

    /** A form over a new plan of the project holding one row "Kick-off" numbered "K1". */
    MemoryFormView planView(String formId, Object... planProperties) {
        DynamicObject plan = with(new DynamicObject(EntityMetadataCache.getDataEntityType(formId)), planProperties);
        plan.set("project", project);
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("taskentity");
        addRow(rows, "id", ORM.create().genLongIds(rows.getDynamicObjectType(), 1)[0], "name", "Kick-off",
                "number", "K1", "level", 2, "pid", 0L);
        return new MemoryFormView(formId, "pmpt", plan);
    }

    static DynamicObject row(MemoryFormView view, String name) {
        return PlanExample.row(view.getEntryEntity("taskentity"), name);
    }

    @Test
    void generateTaskListBySelectTaskCopiesTemplateTasksIntoAMasterPlan() {
        // With this approval a project status can be made for the stage, unlike in the test at the
        // end.
        saved("pmas_pro_approval", "pro", project);
        DynamicObject resultType = saved("pmpt_transactiontype", "number", TransactionTypeEnum.RESULT.getValue());
        DynamicObject design = template("Design", "T1", 1, null, false);
        DynamicObject drawings = template("Drawings", "T1.1", 2, design, true);
        // The stage is set after saving and still reaches the import because loading hands back
        // the same saved instance, as the assertSame on the plan further down also shows.
        drawings.set("projectstage", stage);
        addRow(drawings.getDynamicObjectCollection("transactiontype"), "fbasedataid", resultType);
        // Sequence numbers 5 and 9 are expected to become 1 and 2 in the plan, keeping their
        // order, so Calculations ends up second.
        addRow(drawings.getDynamicObjectCollection("taskresultdocdetail"), "seq", 5, "resultname", "Drawing set");
        addRow(drawings.getDynamicObjectCollection("taskresultdocdetail"), "seq", 9, "resultname", "Calculations");
        addRow(drawings.getDynamicObjectCollection("relevantdoc"), "fbasedataid", saved("bd_attachment", "name", "guide.docx"));
        DynamicObject review = template("Review", "T1.2", 3, design, true);
        review.set("projectstage", stage);
        addRow(review.getDynamicObjectCollection("transactiontype"), "fbasedataid", saved("pmpt_transactiontype", "number", "review"));
        // This result document is expected to be dropped, because Review's transaction type is not
        // the result type.
        addRow(review.getDynamicObjectCollection("taskresultdocdetail"), "resultname", "Minutes");
        // The first template clashes with Kick-off's name, the next with its number K1, and the
        // disabled one should be skipped too; none of them may add a row.
        DynamicObject sameName = template("Kick-off", "T2", 4, null, true);
        DynamicObject sameNumber = template("Kick-off meeting", "K1", 5, null, true);
        DynamicObject disabled = template("Closing", "T3", 6, null, true);
        disabled.set("disable", true);
        MemoryFormView view = planView("pmpt_masterplan");

        PmPlanTplUtil.generateTaskListBySelectTask(List.of(design.getPkValue(), drawings.getPkValue(), review.getPkValue(),
                sameName.getPkValue(), sameNumber.getPkValue(), disabled.getPkValue()), view);

        DynamicObject designRow = row(view, "Design");
        DynamicObject drawingsRow = row(view, "Drawings");
        DynamicObject reviewRow = row(view, "Review");
        // Four rows means Kick-off plus Design, Drawings and Review.
        assertEquals(4, view.getEntryEntity("taskentity").size());
        assertEquals(0L, designRow.getLong("pid"));
        // Design gets level 1 from its place among the templates, not from the existing Kick-off
        // row's level 2.
        assertEquals(1, designRow.getInt("level"));
        assertEquals(designRow.getPkValue(), drawingsRow.get("pid"));
        assertEquals(2, drawingsRow.getInt("level"));
        DynamicObject[] statuses = BusinessDataServiceHelper.load("pmas_prostatus", "id",
                new QFilter[]{new QFilter("project", "=", project.getPkValue())});
        // Drawings and Review share one stage, so one status is expected for the project and both
        // rows point to the same object.
        assertEquals(1, statuses.length);
        assertSame(statuses[0], drawingsRow.getDynamicObject("projectstatus"));
        assertSame(statuses[0], reviewRow.getDynamicObject("projectstatus"));
        assertEquals("Design stage", statuses[0].get("stagename"));
        DynamicObjectCollection resultDocs = drawingsRow.getDynamicObjectCollection("taskresultdocentry");
        assertEquals(List.of(1, 2), resultDocs.stream().map(doc -> doc.get("seq")).toList());
        assertEquals("Calculations", resultDocs.get(1).get("resultname"));
        assertTrue(reviewRow.getDynamicObjectCollection("taskresultdocentry").isEmpty());
        DynamicObjectCollection referDocs = drawingsRow.getDynamicObjectCollection("taskreferdocentry");
        assertEquals("guide.docx", referDocs.get(0).get("referdocname"));
        assertEquals(1, referDocs.get(0).getDynamicObjectCollection("attachment").size());
        assertSame(view.getDataEntity(), BusinessDataServiceHelper.loadSingle(view.getDataEntity().getPkValue(), "pmpt_masterplan"));
        // The message has to name both the clashing name and the clashing number.
        assertTrue(view.getMessage().contains("Kick-off") && view.getMessage().contains("K1"), view.getMessage());
    }

    @Test
    void generateTaskListBySelectTaskPutsRootRowsOfASpecialPlanUnderRowZero() {
        DynamicObject leaf = template("Survey", "S1", 1, null, true);
        // A special plan with a related master task; Site visit is a second root row added after
        // Kick-off.
        MemoryFormView view = planView("pmpt_specialplan", "relatedmastertask", saved("pmpt_task"));
        DynamicObjectCollection rows = view.getEntryEntity("taskentity");
        addRow(rows, "id", 1L, "name", "Site visit", "number", "V1", "level", 1, "pid", 0L);

        PmPlanTplUtil.generateTaskListBySelectTask(List.of(leaf.getPkValue()), view);

        // Every row after the first, Site visit included even though it was already there, is
        // expected under Kick-off at level 3, one below Kick-off's level 2.
        for (DynamicObject row : rows.subList(1, rows.size())) {
            assertEquals(rows.get(0).getPkValue(), row.get("pid"));
            assertEquals(3, row.getInt("level"));
        }
        assertEquals(3, rows.size());
    }

    @Test
    void generateTaskListBySelectTaskFindsAParentOfAnEarlierImportThroughThePageCache() {
        DynamicObject design = template("Design", "T1", 1, null, false);
        DynamicObject drawings = template("Drawings", "T1.1", 2, design, true);
        MemoryFormView view = planView("pmpt_masterplan");

        // The two calls share only the view, so the second import must find the row made for
        // Design by the first; the test name ties this to the view's page cache.
        PmPlanTplUtil.generateTaskListBySelectTask(List.of(design.getPkValue()), view);
        PmPlanTplUtil.generateTaskListBySelectTask(List.of(drawings.getPkValue()), view);

        assertEquals(row(view, "Design").getPkValue(), row(view, "Drawings").get("pid"));
        assertEquals(2, row(view, "Drawings").getInt("level"));
    }

    @Test
    void setPreTaskLinksEachPreTaskToTheRowOfTheSameName() {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("taskentity"));
        DynamicObject first = addRow(rows, "name", "Design");
        // The pre-task here is a saved task named Design, not a row; it should be replaced by the
        // row of that name while its logical value is kept.
        DynamicObject second = addRow(rows, "name", "Review", "pretask", saved("pmpt_task", "name", "Design"), "logical", "FS");
        // A logical value without a pre-task is expected to be cleared to null.
        DynamicObject third = addRow(rows, "name", "Close", "logical", "FS");
        // A row that already points at a row with a relation task should keep that pre-task.
        DynamicObject related = addRow(rows, "name", "Linked", "pretask", first, "relationtask", first);

        PmPlanTplUtil.setPreTask(rows);

        assertSame(first, second.get("pretask"));
        assertEquals("FS", second.get("logical"));
        assertNull(third.get("logical"));
        assertSame(first, related.get("pretask"));
    }

    @Test
    void getProjectKindStageGivesTheStagesOfTheKindsSetting() {
        DynamicObject kind = saved("pmbs_projectkind");
        DynamicObject setting = saved("pmbs_prokindctrlsetting", "projectkind", kind);
        DynamicObjectCollection stages = setting.getDynamicObjectCollection("projectstageentry");
        stages.add(new DynamicObject(stages.getDynamicObjectType()));

        // The stage rows are expected as the very collection of the kind's setting, and a kind
        // without a setting gives null.
        assertSame(stages, PmPlanTplUtil.getProjectKindStage(kind));
        assertNull(PmPlanTplUtil.getProjectKindStage(saved("pmbs_projectkind")));
    }

    @Test
    void initNewProStatusWithoutAnApprovalSavesNothing() {
        assertNull(PmPlanTplUtil.initNewProStatus(project, stage));
        assertFalse(QueryServiceHelper.exists("pmas_prostatus", new QFilter[]{new QFilter("project", "=", project.getPkValue())}));
    }
}
