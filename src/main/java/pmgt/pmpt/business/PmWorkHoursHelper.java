/*
 * Loads the current user's work-hour records for a set of tasks and groups them by task id. A week
 * code can limit the records to one week's dates. Code "1" selects last week, "2" this week and
 * "3" next week. The matching days string must hold comma-separated yyyy-MM-dd dates, and its
 * first and seventh entries become the inclusive bounds.
 */
package pmgt.pmpt.business;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工时统计工具类
 */
public class PmWorkHoursHelper {
	private static final Log logger = LogFactory.getLog(PmWorkHoursHelper.class);
    /**
     * 批量查询工时
     * @param taskIds 任务id集合
     * @param week 周
     * @param this_week_days 本周
     * @param last_week_days 上周
     * @param next_week_days 下周
     */
    public static Map<Long, List<DynamicObject>> batchQueryWorkHours(Set<Long> taskIds, String week,
                                                                     String this_week_days, String last_week_days, String next_week_days) {
        Map<Long, List<DynamicObject>> taskWorkHoursMap = new HashMap<>(16);
        // An empty task set returns an empty map without querying.
        if (taskIds.size() == 0) {
            return taskWorkHoursMap;
        }
        List<QFilter> qFilterList = new ArrayList<>(10);
		// Only records created by the logged-in user are loaded.
		qFilterList.add(new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId())));
        qFilterList.add(new QFilter("task", "in", taskIds));
        if (StringUtils.isNotEmpty(week)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date begin = null;
            Date end = null;
            try {
                switch (week) {
                    //本周
                    case "2":
                        if (StringUtils.isNotEmpty(this_week_days)) {
                            // The days string needs at least seven entries; with fewer, index 6
                            // throws ArrayIndexOutOfBoundsException, which the catch below does
                            // not handle. For example, "2024-01-01,…,2024-01-07" gives the bounds
                            // 2024-01-01 and 2024-01-07.
                            begin = simpleDateFormat.parse(this_week_days.split(",")[0]);
                            end = simpleDateFormat.parse(this_week_days.split(",")[6]);
                        }
                        break;
                    //上周
                    case "1":
                        if (StringUtils.isNotEmpty(last_week_days)) {
                            begin = simpleDateFormat.parse(last_week_days.split(",")[0]);
                            end = simpleDateFormat.parse(last_week_days.split(",")[6]);
                        }
                        break;
                    //下周
                    case "3":
                        if (StringUtils.isNotEmpty(next_week_days)) {
                            begin = simpleDateFormat.parse(next_week_days.split(",")[0]);
                            end = simpleDateFormat.parse(next_week_days.split(",")[6]);
                        }
                        break;
                    default:
                        break;
                }
            } catch (ParseException e) {
            	logger.error(e);
            }
            // The date filters are added only once both bounds were parsed. The end bound is
            // parsed after the begin bound, so a non-null end means both succeeded.
            if (end != null) {
                qFilterList.add(new QFilter("workdate", ">=", begin));
            }
            if (end != null) {
                qFilterList.add(new QFilter("workdate", "<=", end));
            }
        }
        DynamicObject[] workHours = BusinessDataServiceHelper.load("pmpt_workhours",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,task,workdate,actualhour,effectivehour"
                , qFilterList.toArray(new QFilter[0]),"workdate asc,modifytime desc");
        // Records whose task is null are dropped. Each task's list keeps the query order: work
        // date ascending, and the newest change first within a date.
        for (DynamicObject workHour : workHours) {
            DynamicObject task = workHour.getDynamicObject("task");
            if (task != null) {
                Long taskId = Long.parseLong(task.getPkValue().toString());
                List<DynamicObject> taskWorkHours = taskWorkHoursMap.get(taskId);
                if (taskWorkHours == null) {
                    taskWorkHours = new ArrayList<>();
                }
                taskWorkHours.add(workHour);
                taskWorkHoursMap.put(taskId, taskWorkHours);
            }
        }
        return taskWorkHoursMap;
    }
}
