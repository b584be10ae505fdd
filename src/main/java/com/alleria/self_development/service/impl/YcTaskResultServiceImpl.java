/*
 * Serves a unified task feed of pending, completed and initiated tasks read from the business
 * database, mapping each row to a DTO with title, date, current node, a fixed system name and a
 * link into the front-end page. Users are identified by user number and looked up in the system
 * database, either directly or through XdapDeptUsersService. A blank username makes the completed
 * and initiated lists cover all users but makes the pending list return an error code. Optional
 * creation-date bounds are parsed with the shared formatter and added to the query by
 * addDateConditions. Completed tasks are deduplicated and paged in memory, while a named user's
 * initiated tasks are paged by the database.
 */
package com.alleria.self_development.service.impl;

import com.definesys.mpaas.query.MpaasQuery;
import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.menus.pojo.XdapMenus;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.common.YcTaskResult;
import com.alleria.self_development.controller.request.YcGetTodoTaskRequest;
import com.alleria.self_development.domain.dto.YcTodoTaskCommonResultDTO;
import com.alleria.self_development.domain.dto.YcTodoTaskResultDTO;
import com.alleria.self_development.domain.pojo.CompletedTaskPojo;
import com.alleria.self_development.domain.pojo.InitiatedTaskPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.XdapDeptUsersService;
import com.alleria.self_development.service.YcTaskResultService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class YcTaskResultServiceImpl implements YcTaskResultService {

    /**
     * Accepts only digits with no leading zero, so "0", "-1" and "01" are rejected; values beyond
     * int range still match and are caught when parsed.
     */
    private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("^[1-9]\\d*$");

    /**
     * Formatting and parsing both use the JVM default zone, so dates are produced and read in
     * server local time; the zone is also what lets safeParseDateParam turn a parsed value into an
     * Instant.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * A null date becomes an empty string, so DTOs never carry a null date string.
     */
    public static String time2Str(Date creationDate) {
        if (creationDate == null) {
            return "";
        }
        return FORMATTER.format(creationDate.toInstant());
    }

    @Resource
    private BusinessDatabase bd;

    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    /**
     * The base URL, tenant id and app id come from application properties and are concatenated
     * into every task link.
     */
    @Value("${apaas.app.url}")
    private String frontUrl;

    @Value("${apaas.single.tenantId}")
    private String tenantId;

    @Value("${apaas.single.appId}")
    private String appId;

    /**
     * Each call queries the menu table, and the callers call it once per task row; a missing menu
     * leaves currentMenu blank instead of failing.
     */
    private String getTodoUrl(){
        XdapMenus xdapMenus = bd.getSystemDatabase().eq("app_id", appId).eq("menu_name", "我的待办").doQueryFirst(XdapMenus.class);
        String menuId = xdapMenus == null ? "" : xdapMenus.getId();
        return this.frontUrl + "/" + this.tenantId + "/app/custom-page/apaas-custom-toDoList?appId=" + this.appId + "&menuType=CUSTOM&title=我的待办&url=apaas-custom-toDoList&currentMenu=" + menuId;
    }

    private String getCompletedUrl(){
        XdapMenus xdapMenus = bd.getSystemDatabase().eq("app_id", appId).eq("menu_name", "我发起的").doQueryFirst(XdapMenus.class);
        String menuId = xdapMenus == null ? "" : xdapMenus.getId();
        return this.frontUrl + "/" + this.tenantId + "/app/custom-page/apaas-custom-myDone?appId=" + this.appId + "&menuType=CUSTOM&title=我发起的&url=apaas-custom-mySend&currentMenu=" + menuId;
    }

    private String getInitiatorUrl(){
        XdapMenus xdapMenus = bd.getSystemDatabase().eq("app_id", appId).eq("menu_name", "我的经办").doQueryFirst(XdapMenus.class);
        String menuId = xdapMenus == null ? "" : xdapMenus.getId();
        return this.frontUrl + "/" + this.tenantId + "/app/custom-page/apaas-custom-mySend?appId=" + this.appId + "&menuType=CUSTOM&title=我的经办&url=apaas-custom-myDone&currentMenu=" + menuId;
    }




    /**
     * 用于返回当前登录人的未办
     */
    @Override
    public YcTaskResult returnTodoTask(YcGetTodoTaskRequest ycGetTodoTaskRequest) {
        //按创建时间倒序查询当前用户的待办，再返回给远程统一待办
        YcTaskResult ycTaskResult = new YcTaskResult();
        String username = ycGetTodoTaskRequest.getUsername();
        // A blank username gets code "error" with no table or total set, whereas the completed and
        // initiated lists treat blank as all users.
        if (ObjectUtils.isEmpty(username)){
            ycTaskResult.setCode("error");
            return ycTaskResult;
        } else {
            ArrayList<YcTodoTaskResultDTO> dtos = new ArrayList<>();
            // The username field is matched against user_number, not against the username column.
            XdapUsers xdapUsers = xdapDeptUsersService.selectUserByCode(username);
            if (ObjectUtils.isNotEmpty(xdapUsers)) {
                String id = xdapUsers.getId();
                //拿待办处理人就是这个用户的数据
                List<TodoTaskPojo> todoTaskPojos = bd.getBusinessDatabase().eq("owner_id", id).eq("is_delete", 0).orderBy("creation_date", "desc").doQuery(TodoTaskPojo.class);
                //稍微处理一下返回给统一待办
                for (TodoTaskPojo todoTaskPojo : todoTaskPojos) {
                    // Rows arrive newest first, and building into an ArrayList keeps that order in
                    // the response.
                    YcTodoTaskResultDTO dto = new YcTodoTaskResultDTO();
                    dto.setTitle(todoTaskPojo.getProcessTitle());
                    dto.setSystemName("研发数据管理平台");
                    dto.setUpdateDate(time2Str(todoTaskPojo.getCreationDate()));
                    dto.setActivityLabel(todoTaskPojo.getCurrentNode());
                    // flowId is the task row's id, which getTodoById later resolves.
                    dto.setUrl(getTodoUrl() + "&flowId=" + todoTaskPojo.getId());
                    dtos.add(dto);
                }
                // No paging is applied here, so the total always equals the number of rows in the
                // table.
                ycTaskResult.setCode("ok");
                //返回数据本体
                ycTaskResult.setTable(dtos);
                //返回当前登录人拿到的全部未办数量
                ycTaskResult.setTotal((long) dtos.size());
                return ycTaskResult;
            } else {
                // An unknown user number gives code "error" here, while the other two lists throw
                // CommonException.
                ycTaskResult.setCode("error");
                return ycTaskResult;
            }
        }
    }


    //参与人username为空时，直接返回全部已办
    @Override
    public YcTaskResult returnCompleted(YcGetTodoTaskRequest ycGetTodoTaskRequest) {
        YcTaskResult ycTaskResult = new YcTaskResult();
        List<CompletedTaskPojo> completedTaskPojos = new ArrayList<>();
        // With a blank username the query has no owner filter and covers completed tasks of every
        // owner.
        if(ObjectUtils.isEmpty(ycGetTodoTaskRequest.getUsername())){
            //这里如果是空的，直接查询全部内容即可
            MpaasQuery query = bd.getBusinessDatabase().eq("is_delete", 0);
            // addDateConditions changes the query in place, so it must run before doQuery.
            this.addDateConditions(ycGetTodoTaskRequest, query);
            completedTaskPojos.addAll(query.doQuery(CompletedTaskPojo.class));
        } else {
            XdapUsers user = bd.getSystemDatabase().eq("user_number", ycGetTodoTaskRequest.getUsername()).doQueryFirst(XdapUsers.class);
            if (user == null){
                throw new CommonException("用户不存在");
            }
            //拿到已办处理人中是这个用户的数据
            MpaasQuery query = bd.getBusinessDatabase().eq("owner_id", user.getId()).eq("is_delete", 0);
            this.addDateConditions(ycGetTodoTaskRequest, query);
            completedTaskPojos.addAll(query.doQuery(CompletedTaskPojo.class));
        }
        //根据单据流水号分组，取创建时间最大的
        List<CompletedTaskPojo> latestPerDocument = new ArrayList<>(completedTaskPojos.stream()
                .collect(Collectors.toMap(CompletedTaskPojo::getDocumentNo, Function.identity(),
                        BinaryOperator.maxBy(Comparator.comparing(CompletedTaskPojo::getCreationDate)))).values());
        //分页
        Integer page = safeParsePageParam(ycGetTodoTaskRequest.getPage(),null);
        Integer pageSize = safeParsePageParam(ycGetTodoTaskRequest.getPageSize(),null);
        // latestPerDocument keeps one row per document number, the one with the latest creation
        // date: three rows for document D with t1 < t2 < t3 leave only t3. Its order comes from
        // the map's values, not from dates. A missing or invalid page or size returns the whole
        // list; with 25 rows, page 3 and size 10 give 20..25, and page 4 clamps to 25..25, which
        // is empty.
        int fromIndex = page == null || pageSize == null ? 0 : Math.min((page - 1) * pageSize, latestPerDocument.size());
        int toIndex = page == null || pageSize == null ? latestPerDocument.size() : Math.min(fromIndex + pageSize, latestPerDocument.size());
        // subList is a view of latestPerDocument and is only read below.
        List<CompletedTaskPojo> paginatedList = latestPerDocument.subList(fromIndex, toIndex);
        //转换格式
        List<YcTodoTaskCommonResultDTO> list = new ArrayList<>();
        paginatedList.forEach(completedTaskPojo -> {
            YcTodoTaskCommonResultDTO dto = new YcTodoTaskCommonResultDTO();
            dto.setTitle(completedTaskPojo.getProcessTitle());
            dto.setCreateDate(time2Str(completedTaskPojo.getCreationDate()));
            dto.setActivityName(completedTaskPojo.getCurrentNode());
            dto.setSystemName("研发数据管理平台");
            // The completed link is rebuilt, including its menu query, for every row on the page.
            dto.setUrl(getCompletedUrl() + "&flowId=" + completedTaskPojo.getId());
            list.add(dto);
        });
        // The total is the deduplicated count before paging, so a client can work out the page
        // count.
        ycTaskResult.setCode("ok");
        ycTaskResult.setTable(list);
        //总数为分页前当前登录人的全部已办数量
        ycTaskResult.setTotal((long) latestPerDocument.size());
        return ycTaskResult;
    }

    //将传进来的分页参数转换成正整数，未传或不合法时返回默认值
    private Integer safeParsePageParam(String paramStr, Integer defaultValue) {
        // A null default means "no paging" for completed tasks; returnInitiator passes 1 and 10
        // instead.
        if (paramStr == null || paramStr.trim().isEmpty()) {
            return defaultValue;
        }
        String cleanParam = paramStr.trim();
        if (!POSITIVE_INTEGER_PATTERN.matcher(cleanParam).matches()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(cleanParam);
        } catch (NumberFormatException e) {
            // Digit strings too large for int, such as "99999999999", end up here and fall back to
            // the default.
            return defaultValue;
        }
    }



    @Override
    public YcTaskResult returnInitiator(YcGetTodoTaskRequest ycGetTodoTaskRequest) {
        YcTaskResult ycTaskResult = new YcTaskResult();
        List<InitiatedTaskPojo> initiatedTaskPojos = new ArrayList<>();
        long total;
        // With a blank username, page parameters are ignored: every initiated task is returned and
        // total is the list size.
        if (ObjectUtils.isEmpty(ycGetTodoTaskRequest.getUsername())) {
            MpaasQuery query = bd.getBusinessDatabase().eq("is_delete", 0);
            this.addDateConditions(ycGetTodoTaskRequest, query);
            List<InitiatedTaskPojo> list = query.doQuery(InitiatedTaskPojo.class);
            initiatedTaskPojos.addAll(list);
            total = list.size();
        } else {
            XdapUsers user = bd.getSystemDatabase().eq("user_number", ycGetTodoTaskRequest.getUsername()).doQueryFirst(XdapUsers.class);
            if (user == null){
                throw new CommonException("用户不存在");
            }
            // A missing or invalid page becomes 1 and a missing or invalid size becomes 10, so
            // this branch always pages.
            Integer page = safeParsePageParam(ycGetTodoTaskRequest.getPage(),1);
            Integer pageSize = safeParsePageParam(ycGetTodoTaskRequest.getPageSize(),10);
            // Initiated tasks are matched on created_by_id, whereas pending and completed tasks
            // are matched on owner_id.
            MpaasQuery query = bd.getBusinessDatabase().eq("created_by_id", user.getId()).eq("is_delete", 0);
            this.addDateConditions(ycGetTodoTaskRequest, query);
            PageQueryResult<InitiatedTaskPojo> result = query.doPageQuery(page, pageSize, InitiatedTaskPojo.class);
            // The total comes from the page result's count, not from the number of rows on this
            // page.
            total = result.getCount();
            initiatedTaskPojos.addAll(result.getResult());
        }
        List<YcTodoTaskCommonResultDTO> list = new ArrayList<>();
        initiatedTaskPojos.forEach(initiatedTaskPojo -> {
            YcTodoTaskCommonResultDTO dto = new YcTodoTaskCommonResultDTO();
            dto.setTitle(initiatedTaskPojo.getProcessTitle());
            dto.setCreateDate(time2Str(initiatedTaskPojo.getCreationDate()));
            dto.setActivityName(initiatedTaskPojo.getCurrentNode());
            dto.setUrl(getInitiatorUrl() + "&flowId=" + initiatedTaskPojo.getId());
            dto.setSystemName("研发数据管理平台");
            list.add(dto);
        });
        ycTaskResult.setCode("ok");
        ycTaskResult.setTable(list);
        ycTaskResult.setTotal(total);
        return ycTaskResult;
    }

    //根据流水号查询待办信息
    @Override
    public TodoTaskPojo getTodoById(String flowId) {
        // flowId is the task id that the link builders append as the flowId parameter.
        return bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(TodoTaskPojo.class);
    }

    //根据流水号查询我的经办信息
    @Override
    public InitiatedTaskPojo getInitiatorById(String flowId) {
        return bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(InitiatedTaskPojo.class);
    }

    //根据流水号查询已办信息
    @Override
    public CompletedTaskPojo getCompletedById(String flowId){
        return bd.getBusinessDatabase().eq("id", flowId).doQueryFirst(CompletedTaskPojo.class);
    }


    /**
     * The input must match "yyyy-MM-dd HH:mm:ss" exactly after trimming; any parse or conversion
     * failure returns defaultValue.
     */
    private Date safeParseDateParam(String dateStr, Date defaultValue) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            String trimmedDateStr = dateStr.trim();

            // Because FORMATTER has a zone, the parsed value carries one, so Instant.from
            // succeeds.
            TemporalAccessor temporal = FORMATTER.parse(trimmedDateStr);
            Instant instant = Instant.from(temporal);

            return Date.from(instant);

        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Each bound is added only when its string is non-empty; a whitespace-only string passes this
     * check, trims to empty in safeParseDateParam and becomes the current time.
     */
    private void addDateConditions(YcGetTodoTaskRequest ycGetTodoTaskRequest, MpaasQuery query) {
        if (ycGetTodoTaskRequest.getCreateDateStart() != null && !ycGetTodoTaskRequest.getCreateDateStart().isEmpty()) {
            // A malformed start date falls back to now, so only rows created from now onward
            // match.
            Date createDateStart = safeParseDateParam(ycGetTodoTaskRequest.getCreateDateStart(), new Date());
            query.gteq("creation_date", createDateStart);
        }
        if (ycGetTodoTaskRequest.getCreateDateEnd() != null && !ycGetTodoTaskRequest.getCreateDateEnd().isEmpty()) {
            // A malformed end date falls back to now, so only rows created up to now match.
            Date createDateEnd = safeParseDateParam(ycGetTodoTaskRequest.getCreateDateEnd(), new Date());
            query.lteq("creation_date", createDateEnd);
        }
    }

}
