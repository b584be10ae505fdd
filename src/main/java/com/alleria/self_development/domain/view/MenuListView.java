/*
 * Menu entry whose listViews field nests children of the same type, so instances form a tree.
 */
package com.alleria.self_development.domain.view;

import java.util.ArrayList;

import lombok.Data;

@Data
public class MenuListView {
    private String id;
    private String parentId;
    private String menu;
    private String menuDesc;
    ArrayList<MenuListView> listViews;
}
