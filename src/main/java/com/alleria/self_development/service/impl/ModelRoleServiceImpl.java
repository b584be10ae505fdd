/*
 * Manages model roles, the permission paths granted to them, and the users and departments bound
 * to them. Rows live in a business database and user and department names come from a system
 * database, both reached through BusinessDatabase. Records are soft-deleted through enable flags
 * rather than removed. Permission paths are linked to roles through shared menu-parameter rows,
 * and roles are linked to users or departments through binding rows flagged by is_dep.
 * getPerAndRole joins these into per-holder rows that the paging and Excel export methods reuse.
 * buildPermissionIndex turns slash paths into a category, subsystem and component index that the
 * matchesAnyPermission overloads test against.
 */
package com.alleria.self_development.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.definesys.mpaas.query.MpaasQuery;
import com.alleria.api.moudle.department.pojo.entity.XdapDepartments;
import com.alleria.api.moudle.department.pojo.entity.XdapDeptUsers;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.ModelRolesRequest;
import com.alleria.self_development.controller.request.PreAndRolePageRequest;
import com.alleria.self_development.controller.request.RolePerJoinRequest;
import com.alleria.self_development.controller.request.UserRoleBindingItem;
import com.alleria.self_development.controller.request.UserRoleBindingRequest;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.enums.ParamPermissionEnum;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.ModelDepUserRolePojo;
import com.alleria.self_development.domain.pojo.ModelMenuParameterPojo;
import com.alleria.self_development.domain.pojo.ModelRolePermissionPojo;
import com.alleria.self_development.domain.pojo.ModelRolesPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.domain.view.MenuParamView;
import com.alleria.self_development.domain.view.RoleAndPreView;
import com.alleria.self_development.domain.view.RoleInfoView;
import com.alleria.self_development.domain.view.UserDeptItem;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.ModelRoleService;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.net.URLEncoder;
import java.text.Collator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from the injected beans. Every query here starts from a new
 * getBusinessDatabase() or getSystemDatabase() call rather than reusing a builder.
 */
@Service
@Slf4j
public class ModelRoleServiceImpl implements ModelRoleService {

    /**
     * Gives access to the role tables through getBusinessDatabase() and to the user and department
     * tables through getSystemDatabase().
     */
    @Resource
    private BusinessDatabase businessDatabase;
    /**
     * Used only by selectUserOrDeptByRole to turn bound IDs into display names.
     */
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    /**
     * Calls to updateUserRole and getPerAndRole go through this injected bean instead of this, so
     * they pass through the Spring proxy.
     */
    @Resource
    private ModelRoleService modelRoleService;

    /**
     * Inserts a new enabled role stamped with the requesting user and the current time. It refuses
     * the insert only when an enabled role already has the same code.
     */
    @Override
    public void addRoles(ModelRolesRequest request) {
        // Only enabled rows are counted, so a code left behind by removeRoles can be used again.
        List<ModelRolesPojo> modelRolesPojos = businessDatabase.getBusinessDatabase().eq("is_enabled",1).eq("role_code",request.getRoleCode()).doQuery(ModelRolesPojo.class);
        if (ObjectUtils.isNotEmpty(modelRolesPojos)){
            throw  new CommonException("角色已存在");
        }
        ModelRolesPojo modelRolesPojo = new ModelRolesPojo();
        // Copies request properties whose names and types match; the audit fields and the flag are
        // set explicitly afterwards.
        BeanUtils.copyProperties(request,modelRolesPojo);
        modelRolesPojo.setCreatedBy(request.getUserId());
        modelRolesPojo.setCreationDate(new Date());
        modelRolesPojo.setIsEnabled(1);
        businessDatabase.getBusinessDatabase().doInsert(modelRolesPojo);
    }

    /**
     * Returns every enabled role with no further filter or ordering.
     */
    @Override
    public List<ModelRolesPojo> selectRoles() {
        return businessDatabase.getBusinessDatabase().eq("is_enabled",1).doQuery(ModelRolesPojo.class) ;
    }

    /**
     * Replaces the full permission set of every role named in the request. All current links of
     * each distinct role are disabled first. Then each complete item finds or creates the shared
     * menu-parameter row for its (path, level) pair and gets a fresh enabled link. For example,
     * role R with items [A/1, B/2] ends with its old links disabled and two new links inserted.
     * Old link rows are never reused. The transaction rolls the disabling back if a later insert
     * throws a runtime exception.
     */
    @Override
    @Transactional
    public  void updatePerForRole(List<RolePerJoinRequest> requests) {
        // 存在一个角色关联多个权限的请求函数，先将该角色关联的权限集归0
        List<String> roleIds = requests.stream().map(RolePerJoinRequest::getRoleId).distinct().collect(Collectors.toList());
        for (String roleId : roleIds) {
            // Blank role IDs are skipped here and again in the insert loop.
            if (ObjectUtils.isNotEmpty(roleId)){
                businessDatabase.getBusinessDatabase().update("is_enable",0).eq("role_id",roleId).doUpdate(ModelRolePermissionPojo.class);
            }
        }
        // 新插入更新
        for (RolePerJoinRequest request : requests) {
            String roleId  = request.getRoleId();
            String permissionPath  = request.getPermissionPath();
            Integer parameterPer = request.getParameterPer();
            // An incomplete item is only logged. Its role's links were already disabled above, so
            // a role whose items are all incomplete ends with no enabled permissions.
            if (ObjectUtils.isEmpty(permissionPath)||ObjectUtils.isEmpty(parameterPer)||ObjectUtils.isEmpty(roleId)){
                log.warn("参数不完整无法写入");
                continue;
            }
            // 查询是否已经存在该参数，存在则用，没有就新建
            List<ModelMenuParameterPojo> modelMenuParameterPojos = businessDatabase.getBusinessDatabase()
                    .eq("permission_path", permissionPath)
                    .eq("parameter_per", parameterPer)
                    .doQuery(ModelMenuParameterPojo.class);
            // Used only when no menu-parameter row exists yet; otherwise it is replaced by the ID
            // of the existing row.
            String id = String.valueOf(UUID.randomUUID());
            if (ObjectUtils.isEmpty(modelMenuParameterPojos)){
                ModelMenuParameterPojo modelMenuParameterPojo = new ModelMenuParameterPojo();
                modelMenuParameterPojo.setPermissionPath(permissionPath);
                modelMenuParameterPojo.setParameterPer(parameterPer);
                modelMenuParameterPojo.setId(id);
                modelMenuParameterPojo.setCreatedBy(request.getUserId());
                modelMenuParameterPojo.setCreationDate(new Date());
                businessDatabase.getBusinessDatabase().doInsert(modelMenuParameterPojo);
            }else {
                // If several rows share the same path and level, the first one returned is linked.
                id = modelMenuParameterPojos.get(0).getId();
            }
            // 更新角色权限表
            ModelRolePermissionPojo pojo = new ModelRolePermissionPojo();
            pojo.setRoleId(roleId);
            pojo.setPerId(id);
            pojo.setCreationDate(new Date());
            pojo.setCreatedBy(request.getUserId());
            pojo.setIsEnable(1);
            // A new link row is inserted every time, even if a disabled link to the same perId
            // already exists.
            businessDatabase.getBusinessDatabase().doInsert(pojo);
        }
    }

    /**
     * Writes only role_name, role_code and role_description to the row whose id matches the given
     * role.
     */
    @Override
    public void updateRole(ModelRolesPojo modelRolesPojo, String userID) {
        modelRolesPojo.setLastUpdatedBy(userID);
        modelRolesPojo.setLastUpdateDate(new Date());
        businessDatabase.getBusinessDatabase().update("role_name",modelRolesPojo.getRoleName())
                .update("role_code",modelRolesPojo.getRoleCode())
                .update("role_description",modelRolesPojo.getRoleDescription())
                .rowid("id",modelRolesPojo.getId()).doUpdate(ModelRolesPojo.class);


    }

    /**
     * Concatenates the permission views of every role bound to the ID. The result is not
     * deduplicated, so a path granted by two roles appears twice. A super_admin binding adds its
     * single-element result from selectPersByRole.
     */
    @Override
    public List<MenuParamView> selectPersByUser(String userOrDepID) {
        if (ObjectUtils.isEmpty(userOrDepID)){
            throw new CommonException("用户或部门ID为空");
        }
        // Only user_or_dep is matched, with no is_dep condition, so both user and department
        // bindings for that ID string are returned.
        List<ModelDepUserRolePojo> userOrDeps = businessDatabase.getBusinessDatabase().eq("user_or_dep", userOrDepID).eq("is_enable", 1).doQuery(ModelDepUserRolePojo.class);
        List<MenuParamView> paramViews = new ArrayList<>();
        for (ModelDepUserRolePojo userOrDep : userOrDeps) {
            List<MenuParamView> views = selectPersByRole(userOrDep.getRoleId());
            if (ObjectUtils.isNotEmpty(views)){
                paramViews.addAll(views);
            }
        }
        return paramViews;
    }

    /**
     * For a super_admin role it returns early. Otherwise it reads the enabled links, loads their
     * menu-parameter rows, and maps each parameter_per code to the description of its
     * ParamPermissionEnum.
     */
    @Override
    public List<MenuParamView> selectPersByRole(String roleID) {
        if (ObjectUtils.isEmpty(roleID)){throw  new CommonException("角色为空");}
        ModelRolesPojo modelRole = businessDatabase.getBusinessDatabase().eq("is_enabled", 1).eq("id", roleID).doQueryFirst(ModelRolesPojo.class);
        // 表示是超管
        if (ObjectUtils.isNotEmpty(modelRole)&&"super_admin".equals(modelRole.getRoleCode())){
            // The list has one element built from the role ID, four empty strings and 1, and no
            // permission rows are read.
            return Collections.singletonList(new MenuParamView(roleID, "", "", "", "", 1));
        }
        ArrayList<MenuParamView> menuParamViews = new ArrayList<>();
        List<ModelRolePermissionPojo> rolePermissions = businessDatabase.getBusinessDatabase().eq("role_id", roleID).eq("is_enable", 1).doQuery(ModelRolePermissionPojo.class);
        if (ObjectUtils.isEmpty(rolePermissions)){log.warn("该角色没有权限");return Collections.emptyList();}
        // Any exception in this block, including the one thrown for an unknown code, makes the
        // whole method return an empty list. One bad row therefore hides all of the role's
        // permissions.
        try {
            List<String> perIds = rolePermissions.stream().map(ModelRolePermissionPojo::getPerId).distinct().collect(Collectors.toList());
            // The IDs are deduplicated, and disabled links were already left out by the query
            // above.
            List<ModelMenuParameterPojo> menuParameters = businessDatabase.getBusinessDatabase().in("id", perIds).doQuery(ModelMenuParameterPojo.class);
            for (ModelMenuParameterPojo menuParameter : menuParameters) {
                ParamPermissionEnum permission = ParamPermissionEnum.getByCode(menuParameter.getParameterPer());
                if (permission == null) {
                    throw new CommonException("权限异常");
                }
                MenuParamView menuParamView = new MenuParamView();
                menuParamView.setId(menuParameter.getId());
                menuParamView.setPermissionPath(menuParameter.getPermissionPath());
                menuParamView.setParameterPer(permission.getDesc());
                menuParamViews.add(menuParamView);
            }
            return menuParamViews;
        } catch (Exception e){
                return Collections.emptyList();
            }
    }

    /**
     * Soft-deletes the role and all of its permission links, stamping both with the user and the
     * time in one transaction. Bindings to users and departments are left as they are.
     */
    @Override
    @Transactional
    public void removeRoles(String roleID, String userID) {
        if (ObjectUtils.isEmpty(roleID)){throw new CommonException("删除的角色为空");}
        businessDatabase.getBusinessDatabase().update("is_enabled",0).update("last_updated_by",userID).update("last_update_date",new Date()).eq("id",roleID).doUpdate(ModelRolesPojo.class);
        businessDatabase.getBusinessDatabase().update("is_enable",0).update("last_updated_by",userID).update("last_update_date",new Date()).eq("role_id",roleID).doUpdate(ModelRolePermissionPojo.class);
    }

    /**
     * Collapses a list of slash paths into display strings. Nulls are dropped, and one trailing
     * slash is stripped and remembered. A path whose immediate parent is also in the list is
     * dropped. The remaining multi-segment paths are grouped by parent, and single-segment paths
     * pass through. For example, [P/Q/A, P/Q/B, R] becomes [P-Q-A、B, R], and [P/Q, P/Q/A] becomes
     * [P-Q]. Null or empty input gives a new empty list. Duplicate inputs are not merged, so P/Q/A
     * listed twice gives P-Q-A、A.
     */
    private static List<String> processPermissions(List<String> perms) {
        if (perms == null || perms.isEmpty()) return new ArrayList<>();

        // 内部类保存原始路径和末尾斜杠状态
        class PathInfo {
            final String pathWithoutTrailingSlash;
            final boolean hasTrailingSlash;

            PathInfo(String originalPath) {
                this.hasTrailingSlash = originalPath.endsWith("/");
                this.pathWithoutTrailingSlash = hasTrailingSlash
                        ? originalPath.substring(0, originalPath.length() - 1)
                        : originalPath;
            }

            String getOriginalPath() {
                return pathWithoutTrailingSlash + (hasTrailingSlash ? "/" : "");
            }
        }

        // 解析输入路径，保留原始数据
        List<PathInfo> pathInfos = perms.stream()
                .filter(Objects::nonNull)
                .map(PathInfo::new)
                .collect(Collectors.toList());

        // 1. 构建路径去末尾斜杠的集合
        Set<String> permSetWithoutTrailingSlash = pathInfos.stream()
                .map(info -> info.pathWithoutTrailingSlash)
                .collect(Collectors.toSet());

        // 2. 过滤非顶级权限数据：移除父路径已存在的子路径
        List<PathInfo> filteredPathInfos = pathInfos.stream()
                .filter(info -> {
                    String currentPath = info.pathWithoutTrailingSlash;
                    int lastSlashIndex = currentPath.lastIndexOf('/');
                    // Only the immediate parent is checked, so [P, P/Q/A] keeps P/Q/A because P/Q
                    // is absent. A slash at index 0, as in "/x", counts as having no parent.
                    if (lastSlashIndex > 0) {
                        // 计算可能的父路径
                        String parentPath = currentPath.substring(0, lastSlashIndex);
                        return !permSetWithoutTrailingSlash.contains(parentPath);
                    }
                    return true; // 根路径或无父路径
                })
                .collect(Collectors.toList());

        // 3. 按父路径分组有层级的权限（至少两层路径）
        Map<String, List<PathInfo>> groupedByParent = filteredPathInfos.stream()
                .filter(info -> info.pathWithoutTrailingSlash.indexOf('/') >= 0)
                .collect(Collectors.groupingBy(info -> {
                    String path = info.pathWithoutTrailingSlash;
                    int lastSlashIndex = path.lastIndexOf('/');
                    return path.substring(0, lastSlashIndex); // 父路径
                }));

        // 4. 处理顶级权限（单层路径）：将路径分隔符替换为连字符
        List<String> topLevelPerms = filteredPathInfos.stream()
                .filter(info -> info.pathWithoutTrailingSlash.indexOf('/') < 0)
                .map(info -> {
                    String formattedPath = info.pathWithoutTrailingSlash.replace('/', '-');
                    return formattedPath + (info.hasTrailingSlash ? "/" : "");
                })
                .collect(Collectors.toList());

        List<String> result = new ArrayList<>();
        // 5. 处理分组后的有层级权限
        for (Map.Entry<String, List<PathInfo>> groupEntry : groupedByParent.entrySet()) {
            String parentPath = groupEntry.getKey();
            List<PathInfo> childInfos = groupEntry.getValue();

            // 检查组内是否有子节点以斜杠结尾
            boolean anyHasTrailingSlash = childInfos.stream()
                    .anyMatch(info -> info.hasTrailingSlash);

            // 收集不以斜杠结尾的子节点名称
            List<String> leafNames = childInfos.stream()
                    .filter(info -> !info.hasTrailingSlash)
                    .map(info -> {
                        String path = info.pathWithoutTrailingSlash;
                        int lastSlashIndex = path.lastIndexOf('/');
                        return path.substring(lastSlashIndex + 1);
                    })
                    .collect(Collectors.toList());

            // 格式化父路径：将斜杠替换为连字符
            String formattedParentPath = parentPath.replace('/', '-');

            String finalPermString;
            if (anyHasTrailingSlash) {
                // 存在以斜杠结尾的子节点，末尾加斜杠
                finalPermString = formattedParentPath + "/";
            } else if (!leafNames.isEmpty()) {
                // 生成子节点名称拼接（使用原始子节点名称）
                String joinedLeafNames = String.join("、", leafNames);
                // Leaf names are joined in the order they came in, for example "P-Q" plus [A, B]
                // gives "P-Q-A、B".
                finalPermString = formattedParentPath + "-" + joinedLeafNames;
            } else {
                // 无有效叶子节点（理论上不会发生）
                finalPermString = formattedParentPath + "/";
            }
            result.add(finalPermString);
        }

        // 6. 添加所有顶级权限
        result.addAll(topLevelPerms);

        // 排序
        Collections.sort(result);
        return result;
    }
    /**
     * Merges one role-plus-holder group into its first view and mutates that view in place. The
     * non-empty edit and query paths are collected, collapsed by processPermissions and joined
     * with ",\n". The other fields of later views are ignored, since the grouping key already
     * makes role and holder identical. It returns null only for an empty group.
     */
    private static RoleInfoView getRoleInfoView(Map.Entry<String, List<RoleInfoView>> entry) {
        List<RoleInfoView> views = entry.getValue();
        if (views == null || views.isEmpty()) {
            return null;
        }

        // 1. 获取基础ID（取第一个元素）
        RoleInfoView firstView = views.get(0);

        // 2. 收集所有权限
        List<String> allEditPerms = views.stream()
                .map(RoleInfoView::getEditPerms)
                .filter(p -> p != null && !p.isEmpty())
                .collect(Collectors.toList());
        List<String> allQueryPerms = views.stream()
                .map(RoleInfoView::getQueryPerms)
                .filter(p -> p != null && !p.isEmpty())
                .collect(Collectors.toList());
        // Each view from getPerAndRole carries at most one path, so these lists hold every path
        // the role grants to this holder.
        List<String> processedEditPerms = processPermissions(allEditPerms);
        List<String> processedQueryPerms = processPermissions(allQueryPerms);
        String combinedEditPerms = String.join(",\n", processedEditPerms);
        String combinedQueryPerms = String.join(",\n", processedQueryPerms);

        // 3. 设置处理后的权限
        firstView.setEditPerms(combinedEditPerms);
        firstView.setQueryPerms(combinedQueryPerms);
        return firstView;
    }

    /**
     * Syncs the user bindings (0) and then the department bindings (1) in one transaction, so a
     * runtime exception in the department pass also undoes the user pass.
     */
    @Override
    @Transactional
    public void userRoleBinding(UserRoleBindingRequest request) {
        modelRoleService.updateUserRole(request,0);
        modelRoleService.updateUserRole(request,1);
    }

    /**
     * Returns the keys "部门" and "人员", each listing "name-ID:id" labels. An ID that cannot be
     * resolved is labelled with its unknown prefix. Both keys are present whenever at least one
     * enabled binding exists, even if one list is empty. A blank role ID or no bindings gives an
     * empty map.
     */
    @Override
    public HashMap<String, List<String>> selectUserOrDeptByRole(String roleID) {
        if (ObjectUtils.isEmpty(roleID)){return new HashMap<>();}
        List<ModelDepUserRolePojo> modelDepUserRolePojos = businessDatabase.getBusinessDatabase().eq("role_id", roleID).eq("is_enable", 1).doQuery(ModelDepUserRolePojo.class);
        // 要返回用户名和部门名

        HashMap<String, List<String>> map = new HashMap<>();
        if(ObjectUtils.isNotEmpty(modelDepUserRolePojos)){
            // 分离部门和人员
            List<ModelDepUserRolePojo> deptList = modelDepUserRolePojos.stream().filter( x -> x.getIsDep() ==1 ).collect(Collectors.toList());
            List<ModelDepUserRolePojo> userList = modelDepUserRolePojos.stream().filter( x -> x.getIsDep() ==0 ).collect(Collectors.toList());

            ArrayList<String> deptNames = new ArrayList<>();
            ArrayList<String> userNames = new ArrayList<>();
            for (ModelDepUserRolePojo userRolePojo : deptList) {
                String depId = userRolePojo.getUserOrDep();
                XdapDepartments xdapDepartments = xdapDeptUsersService.selectDeptByID(depId);
                if (ObjectUtils.isEmpty(xdapDepartments)){
                    // 该部门id查不到对应部门
                    deptNames.add("未知部门:"+depId);
                    continue;
                }
                deptNames.add(xdapDepartments.getName()+"-ID:"+depId);
            }
            map.put("部门",deptNames);
            for (ModelDepUserRolePojo userRolePojo : userList) {
                String userId = userRolePojo.getUserOrDep();
                XdapUsers xdapUsers = xdapDeptUsersService.selectUserByID(userId);
                if (ObjectUtils.isEmpty(xdapUsers)){
                    userNames.add("未知人员:"+userId);
                    continue;
                }
                userNames.add(xdapUsers.getUsername()+"-ID:"+userId);
            }
            map.put("人员",userNames);
            return  map;
        }
        return  new HashMap<>();

    }

    /**
     * Tests one category of an index from buildPermissionIndex. A missing category gives false. A
     * "*" subsystem key grants the whole category, and otherwise the subsystem's set must hold "*"
     * or the exact component. A null partsName is looked up as "/". For example, the index from
     * "C/S/P/" holds C→S→{"/"}, so subsystem S with no part matches, while part X does not.
     */
    @Override
    public boolean matchesAnyPermission(EngineParamDetailPojo pojo,
                                        Map<String, Map<String, Set<String>>> permissionIndex,
                                        String cat) {
        String sys = pojo.getSubsystemName();
        String comp = Optional.ofNullable(pojo.getPartsName()).orElse("/");

        Map<String, Set<String>> sysMap = permissionIndex.get(cat);
        if (sysMap == null) return false;

        if (sysMap.containsKey("*")) return true;

        Set<String> compSet = sysMap.get(sys);
        if (compSet != null) {
            if (compSet.contains("*")) return true;
            return compSet.contains(comp);
        }

        return false;
    }

    /**
     * Applies the same test to each category in turn and returns true on the first match. Missing
     * categories are skipped, and an empty list gives false.
     */
    @Override
    public boolean matchesAnyPermission(EngineParamDetailPojo pojo, Map<String, Map<String, Set<String>>> permissionIndex, List<String> cats) {
        String sys = pojo.getSubsystemName();
        String comp = Optional.ofNullable(pojo.getPartsName()).orElse("/");

        for (String cat : cats) {
            Map<String, Set<String>> sysMap = permissionIndex.get(cat);
            if (sysMap == null) continue;

            if (sysMap.containsKey("*")) return true;

            Set<String> compSet = sysMap.get(sys);
            if (compSet != null) {
                if (compSet.contains("*")) return true;
                if (compSet.contains(comp)) return true;
            }
        }
        return false;
    }

    /**
     * Same rule as the overload above, applied to a ParameterPojo.
     */
    @Override
    public boolean matchesAnyPermission(ParameterPojo pojo, Map<String, Map<String, Set<String>>> permissionIndex, List<String> cats) {
        String sys = pojo.getSubsystemName();
        String comp = Optional.ofNullable(pojo.getPartsName()).orElse("/");

        for (String cat : cats) {
            Map<String, Set<String>> sysMap = permissionIndex.get(cat);
            if (sysMap == null) continue;

            if (sysMap.containsKey("*")) return true;

            Set<String> compSet = sysMap.get(sys);
            if (compSet != null) {
                if (compSet.contains("*")) return true;
                if (compSet.contains(comp)) return true;
            }
        }
        return false;
    }

    /**
     * Builds category → subsystem → components from slash paths. "C" becomes C→*→{*}, "C/S"
     * becomes C→S→{*}, and "C/S/P" becomes C→S→{P}. "C/S/P/" records the component "/" and drops
     * P. Paths with more segments are skipped without notice.
     */
    @Override
    public Map<String, Map<String, Set<String>>> buildPermissionIndex(Set<String> permissions) {
        Map<String, Map<String, Set<String>>> index = new HashMap<>();

        for (String perm : permissions) {
            // 使用 -1 参数保留所有分隔符（包括末尾的空字符串）
            String[] parts = perm.split("/", -1);
            String cat, sys, comp;

            if (parts.length == 1) {
                cat = parts[0];
                sys = "*";
                comp = "*";
            } else if (parts.length == 2) {
                cat = parts[0];
                sys = parts[1];
                comp = "*";
            } else if (parts.length == 3) {
                cat = parts[0];
                sys = parts[1];
                comp = parts[2];
            } else if (parts.length == 4 && parts[3].isEmpty()) {
                // 处理末尾有单个斜杠的情况，组件记为 "/"
                cat = parts[0];
                sys = parts[1];
                comp = "/";
            } else {
                continue;
            }

            // Paths that share a category and subsystem merge, so "C/S/A" and "C/S/B" give C→S→{A,
            // B}. Repeated components collapse in the set.
            index.computeIfAbsent(cat, k -> new HashMap<>())
                    .computeIfAbsent(sys, k -> new HashSet<>())
                    .add(comp);
        }
        return index;
    }



    /**
     * Syncs the enabled bindings of one kind for a role against the request. IDs present on both
     * sides are kept, existing IDs missing from the request are disabled, and requested IDs not
     * yet enabled are re-enabled or inserted. For example, enabled {u1, u2} with request {u2, u3}
     * disables u1, leaves u2 alone and adds u3.
     */
    @Override
    public void updateUserRole(UserRoleBindingRequest request, int isDept) {
        String roleId = request.getRoleId();

        // 使用 List 存储角色关联的 ID
        List<String> userOrDepartRoleIds = new ArrayList<>();

        // 查询现有的用户-角色关联记录（过滤 isDep=isDept）
        List<ModelDepUserRolePojo> userOrDepartRoles = businessDatabase.getBusinessDatabase()
                .eq("is_enable", 1)
                .eq("role_id", roleId)
                .eq("is_dep", isDept)
                .doQuery(ModelDepUserRolePojo.class);

        // 填充现有用户/部门 ID 到 List
        if (!userOrDepartRoles.isEmpty()) {
            userOrDepartRoleIds.addAll(userOrDepartRoles.stream()
                    .map(ModelDepUserRolePojo::getUserOrDep)
                    .collect(Collectors.toList()));
        }

        // 获取请求中的用户/部门列表（过滤 isDept 匹配的项）
        List<UserRoleBindingItem> userRolesReq = request.getUserOrDept().stream()
                .filter(item -> item.getIsDept() == isDept)
                .collect(Collectors.toList());

        // 待处理列表
        List<String> userToAdd = new ArrayList<>();

        // 遍历请求 ID，已存在的保留，不存在的待新增
        for (UserRoleBindingItem item : userRolesReq) {
            if (userOrDepartRoleIds.contains(item.getUserOrDeptId())) {
                // remove(Object) drops one occurrence, so whatever remains afterwards is the set
                // of bindings to disable.
                userOrDepartRoleIds.remove(item.getUserOrDeptId());
            } else {
                userToAdd.add(item.getUserOrDeptId());
            }
        }

        // 处理：停止状态（userOrDepartRoleIds 中剩余项）
        if (!userOrDepartRoleIds.isEmpty()) {
            // One bulk update disables every leftover ID of this kind for the role.
            businessDatabase.getBusinessDatabase()
                    .in("user_or_dep", userOrDepartRoleIds)
                    .eq("is_dep", isDept)
                    .update("is_enable", 0)
                    .eq("role_id", roleId)
                    .doUpdate(ModelDepUserRolePojo.class);
        }

        // 处理：新增用户/部门关联记录
        if (!userToAdd.isEmpty()) {
            for (String userOrDeptId : userToAdd) {
                // 查询是否已有记录且状态为 0（停用）
                ModelDepUserRolePojo disabledBinding = businessDatabase.getBusinessDatabase()
                        .eq("user_or_dep", userOrDeptId)
                        .eq("is_enable", 0)
                        .eq("role_id", roleId)
                        .eq("is_dep", isDept)
                        .doQueryFirst(ModelDepUserRolePojo.class);

                if (disabledBinding == null) {
                    // 无记录：新增
                    ModelDepUserRolePojo modelDepUserRolePojo = new ModelDepUserRolePojo();
                    modelDepUserRolePojo.setRoleId(roleId);
                    modelDepUserRolePojo.setUserOrDep(userOrDeptId);
                    modelDepUserRolePojo.setIsEnable(1);
                    modelDepUserRolePojo.setIsDep(isDept);
                    modelDepUserRolePojo.setCreationDate(new Date());
                    businessDatabase.getBusinessDatabase().doInsert(modelDepUserRolePojo);
                } else {
                    // 有记录：重新启用
                    businessDatabase.getBusinessDatabase()
                            .eq("id", disabledBinding.getId())
                            .update("is_enable", 1)
                            .doUpdate(ModelDepUserRolePojo.class);
                }
            }
        }
    }

    /**
     * Sends every role and holder row from getPerAndRole as an xlsx attachment. The file name
     * carries a second-resolution timestamp. Any failure, including I/O on the output stream, is
     * rethrown as a CommonException carrying the original message.
     */
    @Override
    public void writePreAndRole(HttpServletResponse response) {
        String fileName = "系统权限导出_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        try {
            // URLEncoder does form encoding and turns spaces into "+", so those are rewritten as
            // "%20" for the percent-encoded filename* header.
            String encodedFileName = URLEncoder.encode(fileName, "UTF-8")
                    .replace("+", "%20");
            // 设置响应头，声明文件类型与下载行为
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");
            // 防止文件被缓存
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
            // getPerAndRole calls isEmpty() on username and department, so this request must give
            // non-null values for them to reach the unfiltered query.
            PreAndRolePageRequest request = new PreAndRolePageRequest();
            List<RoleInfoView> result = modelRoleService.getPerAndRole(request);
            // 写入excel
            EasyExcel.write(response.getOutputStream(), RoleInfoView.class)
                    .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy()) // 实现列宽自适应
                    .sheet("系统权限")
                    .doWrite(result);
        } catch (Exception e) {
            throw new CommonException("导出Excel失败: " + e.getMessage());
        }
    }

    /**
     * Pages the full getPerAndRole list in memory and clamps the page number to the last page. For
     * example, 23 rows with pageSize 10 give 3 pages, so pageNum 5 becomes 3 and returns rows 20
     * to 22. The clamp is written back into the request. totalCount is always the full size.
     * pageNum must be at least 1 and pageSize positive, because no lower bound is applied.
     */
    @Override
    public PageResultDTO<RoleInfoView> getPreAndRoleByCondition(PreAndRolePageRequest request) {
        // 1。查询所有信息
        List<RoleInfoView> result = modelRoleService.getPerAndRole(request);
        PageResultDTO<RoleInfoView> page = new PageResultDTO<>();
        if (result.isEmpty()) {
            page.setTotalCount(0L);
            page.setList(new ArrayList<>());
            return page;
        }
        int totalElements = result.size();
        int totalPages = (int) Math.ceil((double) totalElements / request.getPageSize());
        if (request.getPageNum() > totalPages) {
            request.setPageNum(totalPages);
        }
        int fromIndex = (request.getPageNum() - 1) * request.getPageSize();
        int toIndex = Math.min(fromIndex + request.getPageSize(), totalElements);
        // Copies the page so it does not keep a subList view over the whole result.
        List<RoleInfoView> finalResult = new ArrayList<>(result.subList(fromIndex, toIndex));
        page.setList(finalResult);
        page.setTotalCount((long)result.size());
        return page;
    }

    /**
     * Fuzzy-matches users and departments to collect holder IDs, then reads the
     * selectRoleAndPerInfo view filtered by role name and those IDs. Each row is resolved to a
     * user or department, and rows are grouped by role and holder and collapsed by
     * getRoleInfoView. The result is sorted by role name.
     */
    @Override
    public List<RoleInfoView> getPerAndRole(PreAndRolePageRequest request) {
        // 1。首先根据用户名或者部门名查到对应id
        Set<String> deptOrUsers = new HashSet<>();
        List<UserDeptItem> userDeparts = new ArrayList<>();
        // A matched user adds their own ID and the IDs of all their departments, so roles granted
        // to those departments also appear. The user-to-departments pairs are kept for filling
        // names in later.
        if (!request.getUsername().isEmpty()){
            // 模糊查询
            List<XdapUsers> xdapUsers = businessDatabase.getSystemDatabase().like("username", request.getUsername()).doQuery(XdapUsers.class);
            if (!xdapUsers.isEmpty()){
                deptOrUsers.addAll(xdapUsers.stream().map(XdapUsers::getId).collect(Collectors.toList()));
                xdapUsers.forEach(user -> {
                    // 保存用户名称和部门关系
                    UserDeptItem item = new UserDeptItem();
                    item.setUsername(user.getUsername());
                    List<XdapDeptUsers> deptUsers = businessDatabase.getSystemDatabase().eq("user_id", user.getId()).doQuery(XdapDeptUsers.class);
                    if (!deptUsers.isEmpty()){
                        deptOrUsers.addAll(deptUsers.stream().map(XdapDeptUsers::getDepartmentId).collect(Collectors.toList()));
                        item.setDepartmentIds(deptUsers.stream().map(XdapDeptUsers::getDepartmentId).collect(Collectors.toList()));
                    }
                    userDeparts.add(item);
                });

            }
        }
        if (!request.getDepartment().isEmpty()){
            List<XdapDepartments> xdapDepartments = businessDatabase.getSystemDatabase().like("name", request.getDepartment()).doQuery(XdapDepartments.class);
            if (!xdapDepartments.isEmpty()){
                deptOrUsers.addAll(xdapDepartments.stream().map(XdapDepartments::getId).collect(Collectors.toSet()));
            }
        }
        List<RoleAndPreView> roleAndPreViews = new ArrayList<>();
        MpaasQuery query = businessDatabase.getBusinessDatabase().viewQueryMode(true).view("selectRoleAndPerInfo")
                .like("role_name", request.getRoleName());
        // If a name filter was given but matched nothing, neither branch runs and the result is
        // empty. The unfiltered query runs only when both username and department are empty.
        if (!deptOrUsers.isEmpty()){
            query.in("userOrDep",deptOrUsers);
            roleAndPreViews.addAll(query.doQuery(RoleAndPreView.class));
        }
        else if (request.getUsername().isEmpty()&&request.getDepartment().isEmpty()){
                roleAndPreViews.addAll(query.doQuery(RoleAndPreView.class));

        }
        List<RoleInfoView> resultTemp = new ArrayList<>();
        roleAndPreViews.forEach(roleAndPreView -> {
            RoleInfoView view = new RoleInfoView();
            if (roleAndPreView.getIsDep()==0){
                XdapUsers user = businessDatabase.getSystemDatabase().eq("id", roleAndPreView.getUserOrDep()).doQueryFirst(XdapUsers.class);
                // An unknown user gets only a label and no userId, so the row is dropped by the
                // grouping below; the same holds for an unknown department.
                if (user==null){
                    view.setUsername("未知用户-"+roleAndPreView.getUserOrDep());
                }else {
                    view.setUsername(user.getUsername());
                    view.setUserNumber(user.getUserNumber());
                    view.setUserId(user.getId());
                }

            } else if (roleAndPreView.getIsDep()==1){
                XdapDepartments department = businessDatabase.getSystemDatabase().eq("id", roleAndPreView.getUserOrDep()).doQueryFirst(XdapDepartments.class);
                if (department==null){
                    view.setDepartment("未知部门-"+roleAndPreView.getUserOrDep());
                }else {
                    view.setDepartment(department.getName());
                    view.setDepartmentId(department.getId());
                    // 拿到这个部门id之后 遍历所有用户和部门的关系，然后获取所有用户名
                    if (!userDeparts.isEmpty()){
                        String usernames = userDeparts.stream()
                                .filter(userDepart -> userDepart.getDepartmentIds() != null)
                                .filter(userDepart -> userDepart.getDepartmentIds().contains(department.getId()))
                                .map(UserDeptItem::getUsername)
                                .collect(Collectors.joining("、"));
                        view.setUsername(usernames);
                    }
                }

            }
            view.setRoleId(roleAndPreView.getRoleId());
            view.setRoleName(roleAndPreView.getRoleName());
            view.setRoleDescription(roleAndPreView.getRoleDescription());
            // A level of 1 fills the query path and 2 fills the edit path. Other levels leave both
            // empty, so the row contributes only role details.
            if (roleAndPreView.getParameterPer()!=null){
                if (Objects.equals(roleAndPreView.getParameterPer(), ParamPermissionEnum.REVIEW.getCode())){
                    view.setQueryPerms(roleAndPreView.getPermissionPath());
                } else if (Objects.equals(roleAndPreView.getParameterPer(), ParamPermissionEnum.EDITOR.getCode())) {
                    view.setEditPerms(roleAndPreView.getPermissionPath());
                }
            }
            resultTemp.add(view);
        });

        List<RoleInfoView> result = new ArrayList<>();
        // Each view has either a userId or a departmentId, never both, so no row lands in both
        // groups.
        Map<String, List<RoleInfoView>> userGroup  = resultTemp.stream()
                .filter(item -> item.getUserId() != null && !item.getUserId().isEmpty())
                .collect(Collectors.groupingBy(
                        item -> item.getRoleId() + "_" + item.getUserId()
                ));
        Map<String, List<RoleInfoView>> deptGroup  = resultTemp.stream()
                .filter(item -> item.getDepartmentId() != null && !item.getDepartmentId().isEmpty())
                .collect(Collectors.groupingBy(
                        item -> item.getRoleId() + "_" + item.getDepartmentId()
                ));
        // Groups come out in hash-map order; the sort below fixes the final order.
        for (Map.Entry<String,List<RoleInfoView>> entry: userGroup .entrySet()){
            RoleInfoView view = getRoleInfoView(entry);
            result.add(view);
        }
        for (Map.Entry<String,List<RoleInfoView>> entry: deptGroup .entrySet()){
            RoleInfoView view = getRoleInfoView(entry);
            result.add(view);
        }
        if (result.isEmpty()) {
            return new ArrayList<>();
        }
        result.forEach(item -> {
            // Rows for the role named 超级管理员 show fixed text in both permission columns instead of
            // the computed paths.
            if (Objects.equals(item.getRoleName(), "超级管理员")){
                item.setEditPerms("全部权限");
                item.setQueryPerms("全部权限");
            }
        });
        // 按 roleName 正序排序（支持中文拼音）
        result.sort(Comparator.comparing(
                RoleInfoView::getRoleName,
                Collator.getInstance(Locale.CHINESE)
        ));
        return result;
    }
}
