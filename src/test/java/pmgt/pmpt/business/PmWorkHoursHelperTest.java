/*
 * Checks PmWorkHoursHelper.batchQueryWorkHours, which returns a map from task id to that task's
 * work-hour records. Each test instance saves a user, makes it the logged-in user in its
 * constructor and saves a task. The tests then save records and compare what comes back for the
 * tasks asked about.
 */
package pmgt.pmpt.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pmgt.pmpt.example.PlanExample.saved;
import static pmgt.pmpt.example.PlanExample.time;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

class PmWorkHoursHelperTest {
    private final DynamicObject user = saved("bos_user");
    private final DynamicObject task = saved("pmpt_task");
    private final Set<Long> taskIds = Set.of((Long) task.getPkValue());

    PmWorkHoursHelperTest() {
        RequestContext.get().setUserId(user.getPkValue().toString());
    }

    /**
     * The work date is set at midnight, while the modify time carries the hour that orders records
     * within one day.
     */
    DynamicObject workHour(DynamicObject task, DynamicObject creator, String workDate, String modifyTime) throws ParseException {
        return saved("pmpt_workhours", "task", task, "creator", creator, "workdate", time(workDate + " 00:00"),
                "modifytime", time(modifyTime));
    }

    @Test
    void batchQueryWorkHoursGivesTheUsersRecordsPerTaskInOrder() throws ParseException {
        DynamicObject otherTask = saved("pmpt_task");
        DynamicObject older = workHour(task, user, "2026-12-15", "2026-12-15 09:00");
        DynamicObject newer = workHour(task, user, "2026-12-15", "2026-12-15 18:00");
        DynamicObject earlier = workHour(task, user, "2026-12-14", "2026-12-16 12:00");
        DynamicObject other = workHour(otherTask, user, "2026-12-14", "2026-12-14 12:00");
        // Records of another user and of a task not asked for must both be left out.
        workHour(task, saved("bos_user"), "2026-12-14", "2026-12-14 12:00");
        workHour(saved("pmpt_task"), user, "2026-12-14", "2026-12-14 12:00");

        Map<Long, List<DynamicObject>> hours = PmWorkHoursHelper.batchQueryWorkHours(
                Set.of((Long) task.getPkValue(), (Long) otherTask.getPkValue()), null, null, null, null);

        // The order is by work date, then by latest modify time: earlier comes first despite its
        // later modify time, and newer comes before older on the same day.
        assertEquals(Map.of(task.getPkValue(), List.of(earlier, newer, older), otherTask.getPkValue(), List.of(other)), hours);
        assertTrue(PmWorkHoursHelper.batchQueryWorkHours(Set.of(), "2", null, null, null).isEmpty());
    }

    @Test
    void batchQueryWorkHoursKeepsTheWeeksDaysUnlessADateDoesNotParse() throws ParseException {
        // The days are the day before the week, its first and last days, and the day after.
        for (String day : new String[]{"2026-12-13", "2026-12-14", "2026-12-20", "2026-12-21"}) {
            workHour(task, user, day, day + " 12:00");
        }
        String week = "2026-12-14,2026-12-15,2026-12-16,2026-12-17,2026-12-18,2026-12-19,2026-12-20";

        assertEquals(List.of("2026-12-14", "2026-12-20"), days(PmWorkHoursHelper.batchQueryWorkHours(taskIds, "2", week, null, null)));
        // When one day fails to parse, no day filter is applied at all and all four records come
        // back.
        assertEquals(List.of("2026-12-13", "2026-12-14", "2026-12-20", "2026-12-21"),
                days(PmWorkHoursHelper.batchQueryWorkHours(taskIds, "2", week.replace("2026-12-14", "week two"), null, null)));
    }

    List<String> days(Map<Long, List<DynamicObject>> hours) {
        return hours.get((Long) task.getPkValue()).stream().map(hour -> String.format("%tF", hour.get("workdate"))).collect(Collectors.toList());
    }
}
