/*
 * Declares one read of the menu list as MenuListView entries, taking no arguments.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.domain.view.MenuListView;

import java.util.List;

public interface ModelMenuPermissionService {


    List<MenuListView> selectMenus();

}
