-- Stand-in for the platform's system database (xdap_app_<tenantId>): users, departments and menus.
CREATE TABLE IF NOT EXISTS xdap_users (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    username VARCHAR(255),
    user_number VARCHAR(255),
    exit_status VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS xdap_departments (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    parent_id VARCHAR(64),
    level INT,
    status VARCHAR(32),
    structure_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS xdap_dept_users (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    user_id VARCHAR(64),
    department_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS xdap_menus (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    app_id VARCHAR(64),
    menu_name VARCHAR(255)
);

INSERT IGNORE INTO xdap_users (id, username, user_number, exit_status) VALUES
('u-admin', '管理员', 'A0001', 'ENABLE'),
('u-zhang', '张三', 'Y1001', 'ENABLE'),
('u-li', '李四', 'Y1002', 'ENABLE'),
('u-wang', '王五', 'Y1003', 'ENABLE'),
('u-zhao', '赵六', 'Y1004', 'ENABLE'),
('u-qian', '钱七', 'Y1005', 'ENABLE'),
('u-left', '孙八', 'Y1006', 'DISABLE');

INSERT IGNORE INTO xdap_departments (id, name, parent_id, level, status, structure_name) VALUES
('d-root', '研发总院', NULL, 1, 'ENABLE', '研发总院'),
('d-rd', '研发部', 'd-root', 2, 'ENABLE', '研发部'),
('d-test', '试验部', 'd-root', 2, 'ENABLE', '试验部'),
('d-power', '动力部', 'd-root', 2, 'ENABLE', '动力部'),
('d-rd-1', '研发一室', 'd-rd', 3, 'ENABLE', '研发一室'),
('d-sales', '营销总部', NULL, 1, 'ENABLE', '营销总部');

INSERT IGNORE INTO xdap_dept_users (id, user_id, department_id) VALUES
('du-1', 'u-admin', 'd-root'),
('du-2', 'u-zhang', 'd-rd'),
('du-3', 'u-li', 'd-rd'),
('du-4', 'u-wang', 'd-test'),
('du-5', 'u-zhao', 'd-power'),
('du-6', 'u-qian', 'd-rd-1'),
('du-7', 'u-left', 'd-test');

INSERT IGNORE INTO xdap_menus (id, app_id, menu_name) VALUES
('m-todo', 'self_development', '我的待办'),
('m-initiated', 'self_development', '我发起的'),
('m-completed', 'self_development', '我的经办');
