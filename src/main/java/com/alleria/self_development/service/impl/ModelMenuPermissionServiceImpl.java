/*
 * Builds a menu tree from every menu dictionary row in two passes. The first pass creates a view
 * node for each row, keyed by id. The second attaches each node to its parent's child list, or to
 * the root list when the parent id is empty or not among the rows. Because every node exists
 * before linking starts, rows can arrive in any order.
 */
package com.alleria.self_development.service.impl;

import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.domain.pojo.ModelMenuDictionaryPojo;
import com.alleria.self_development.domain.view.MenuListView;
import com.alleria.self_development.service.ModelMenuPermissionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ModelMenuPermissionServiceImpl implements ModelMenuPermissionService {

    @Resource
    private BusinessDatabase businessDatabase;

    @Override
    public List<MenuListView> selectMenus() {
        // nodeMap lets the second pass find any parent by id. views collects only the root nodes.
        Map<String, MenuListView> nodeMap = new HashMap<>();
        List<MenuListView> views = new ArrayList<>();

        // 1. 执行查询获取所有菜单
        List<ModelMenuDictionaryPojo> permissionPojos = businessDatabase.getBusinessDatabase().doQuery(ModelMenuDictionaryPojo.class);

        // 2. 第一遍遍历：初始化所有节点并存入Map
        for (ModelMenuDictionaryPojo pojo : permissionPojos) {
            // Only id, name and description are carried over; parentId is read again in the second
            // pass.
            MenuListView node = new MenuListView();
            node.setId(pojo.getId());
            node.setMenu(pojo.getMenuName());
            node.setMenuDesc(pojo.getMenuDesc());
            // 必须初始化子列表，防止后续非空判断失败
            node.setListViews(new ArrayList<>());
            nodeMap.put(pojo.getId(), node);
        }

        // 3. 第二遍遍历：构建父子关系
        for (ModelMenuDictionaryPojo pojo : permissionPojos) {
            String parentId = pojo.getParentId();
            MenuListView currentNode = nodeMap.get(pojo.getId());

            // 核心逻辑：判断是否有父节点
            // 如果 parentId 为空，或者 parentId 在当前列表中找不到，则认为是根节点
            if (ObjectUtils.isEmpty(parentId) || !nodeMap.containsKey(parentId)) {
                views.add(currentNode);
            } else {
                MenuListView parentNode = nodeMap.get(parentId);
                // 再次确保子列表容器不为空
                if (parentNode.getListViews() == null) {
                    parentNode.setListViews(new ArrayList<>());
                }
                parentNode.getListViews().add(currentNode);
            }
        }

        // Roots keep query order, and children keep the order their rows were returned in.
        return views;
    }
}
