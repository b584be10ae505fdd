-- Rows that the jobs read and no handler writes: the super administrator role bound to the
-- platform's administrator (user u-admin of the system database), and the menu dictionary.
INSERT IGNORE INTO yfsjglpt_model_roles (id, role_name, role_code, role_description, is_enabled, created_by, creation_date)
VALUES ('role-super-admin', '超级管理员', 'super_admin', '拥有全部权限', 1, 'u-admin', NOW());

INSERT IGNORE INTO yfsjglpt_model_dep_user_role (id, user_or_dep, role_id, is_dep, is_enable, created_by, creation_date)
VALUES ('dur-super-admin', 'u-admin', 'role-super-admin', 0, 1, 'u-admin', NOW());

INSERT IGNORE INTO yfsjglpt_model_menu_dictionary (id, parent_id, menu_name, menu_code, menu_desc, is_enable, created_by, creation_date) VALUES
('menu-template', NULL, '参数模板管理', 'template', '参数模板的查看与维护', 1, 'u-admin', NOW()),
('menu-template-list', 'menu-template', '模板列表', 'template_list', '模板的新建、重命名与删除', 1, 'u-admin', NOW()),
('menu-template-param', 'menu-template', '参数维护', 'template_param', '模板参数的导入与维护', 1, 'u-admin', NOW()),
('menu-template-flow', NULL, '参数模板流程', 'template_flow', '参数模板的审批流程', 1, 'u-admin', NOW()),
('menu-engine-yc', NULL, '玉柴发动机数据', 'engine_yc', '本品发动机型号与参数值', 1, 'u-admin', NOW()),
('menu-engine-oth', NULL, '竞品发动机数据', 'engine_oth', '竞品发动机型号与参数值', 1, 'u-admin', NOW()),
('menu-engine-flow', NULL, '发动机数据审批流程', 'engine_flow', '参数值的审批流程', 1, 'u-admin', NOW()),
('menu-report', NULL, '对标报告', 'report', '对标报告的查看与维护', 1, 'u-admin', NOW()),
('menu-report-flow', NULL, '对标报告审批流程', 'report_flow', '对标报告的审批流程', 1, 'u-admin', NOW()),
('menu-basic', NULL, '基础管理模块', 'basic', '责任人与填写人', 1, 'u-admin', NOW()),
('menu-auth', NULL, '权限', 'auth', '角色与权限', 1, 'u-admin', NOW());
