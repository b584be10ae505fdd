CREATE TABLE IF NOT EXISTS yfsjglpt_model_template (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_name VARCHAR(255),
    version INT,
    status VARCHAR(255),
    created_time DATETIME(6),
    published_time DATETIME(6),
    create_by VARCHAR(255),
    order_num BIGINT,
    return_num INT
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_parameter (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    parameter_number VARCHAR(255),
    subsystem_name VARCHAR(255),
    parameter_type VARCHAR(255),
    parts_name VARCHAR(255),
    parameter_name VARCHAR(255),
    unit VARCHAR(255),
    is_number VARCHAR(255),
    parameter_source VARCHAR(255),
    number_or_formula TEXT,
    department VARCHAR(255),
    remarks TEXT,
    created_by VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_parameter_and_template (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_id VARCHAR(255),
    parameter_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_revision_record (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_name VARCHAR(255),
    version INT,
    parameter_number VARCHAR(255),
    modify_details TEXT,
    template_id VARCHAR(255),
    pre_template_id VARCHAR(255),
    create_time DATETIME(6),
    parameter_id VARCHAR(255),
    return_num INT
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_roles (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    role_name VARCHAR(255),
    role_code VARCHAR(255),
    role_description VARCHAR(255),
    is_enabled INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_role_permission (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    role_id VARCHAR(255),
    per_id VARCHAR(255),
    is_enable INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_dep_user_role (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    user_or_dep VARCHAR(255),
    role_id VARCHAR(255),
    is_dep INT,
    is_enable INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_menu_parameter (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    menu_id VARCHAR(255),
    subsystem VARCHAR(255),
    parts_name VARCHAR(255),
    permission_path TEXT,
    parameter_id VARCHAR(255),
    parameter_per INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_menu_dictionary (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    parent_id VARCHAR(255),
    menu_name VARCHAR(255),
    menu_code VARCHAR(255),
    menu_desc VARCHAR(255),
    is_enable INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_approval_flow (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    process_title VARCHAR(255),
    template_id VARCHAR(255),
    current_node INT,
    flow_status VARCHAR(255),
    return_num INT,
    pre_node INT,
    create_by VARCHAR(255),
    created_time DATETIME(6),
    flow_type INT,
    explanation TEXT
);

CREATE TABLE IF NOT EXISTS approval_config (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    approval_id VARCHAR(255),
    node_name VARCHAR(255),
    assignees TEXT,
    node_order INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_approval_record (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    flow_id VARCHAR(255),
    node VARCHAR(255),
    user_id VARCHAR(255),
    opinion TEXT,
    result VARCHAR(255),
    approval_time DATETIME(6),
    approval_level INT
);

CREATE TABLE IF NOT EXISTS todo_task (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    document_no VARCHAR(255),
    process_title VARCHAR(255),
    current_node VARCHAR(255),
    current_processor VARCHAR(255),
    status_code VARCHAR(255),
    model_name VARCHAR(255),
    model_id VARCHAR(255),
    data_type VARCHAR(255),
    version_number INT,
    owner_id VARCHAR(255),
    is_delete INT,
    created_by_id VARCHAR(255),
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS completed_task (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    document_no VARCHAR(255),
    process_title VARCHAR(255),
    current_node VARCHAR(255),
    current_processor VARCHAR(255),
    status_code VARCHAR(255),
    model_name VARCHAR(255),
    model_id VARCHAR(255),
    data_type VARCHAR(255),
    version_number INT,
    owner_id VARCHAR(255),
    is_delete INT,
    created_by_id VARCHAR(255),
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS initiated_task (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    document_no VARCHAR(255),
    process_title VARCHAR(255),
    current_node VARCHAR(255),
    current_processor VARCHAR(255),
    status_code VARCHAR(255),
    model_name VARCHAR(255),
    model_id VARCHAR(255),
    data_type VARCHAR(255),
    version_number INT,
    is_delete INT,
    created_by_id VARCHAR(255),
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6),
    enable_return INT
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_responsible_person (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    department VARCHAR(255),
    department_id VARCHAR(255),
    user_id VARCHAR(255),
    subsystem VARCHAR(255),
    person_level INT,
    parts_name VARCHAR(255),
    creation_date DATETIME(6),
    UNIQUE KEY uk_responsible_person (department_id, subsystem, person_level, user_id)
);

CREATE TABLE IF NOT EXISTS data_entry_engine_model (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    manufacturer_name VARCHAR(255),
    manufacturer_abbreviation VARCHAR(255),
    model_name VARCHAR(255),
    yc_or_oth VARCHAR(255),
    model_name_simple VARCHAR(255),
    product_number VARCHAR(255),
    plate VARCHAR(255),
    platform VARCHAR(255),
    series VARCHAR(255),
    market_segment VARCHAR(255),
    project_name VARCHAR(255),
    project_number VARCHAR(255),
    brand VARCHAR(255),
    emission VARCHAR(255),
    burn_type VARCHAR(255),
    engine_capacity VARCHAR(255),
    production_date DATETIME(6),
    parameter_num INT,
    maintained_parameter_num INT,
    responsible_person_id VARCHAR(255),
    distribute_status INT,
    version_number INT,
    is_delete INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS engine_param_detail (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    parameter_id VARCHAR(255),
    engine_model_id VARCHAR(255),
    subsystem_name VARCHAR(255),
    parameter_type VARCHAR(255),
    parts_name VARCHAR(255),
    parameter_name VARCHAR(255),
    parameter_source VARCHAR(255),
    parameter_value TEXT,
    responsible_person_id VARCHAR(255),
    is_distributed_res INT,
    department VARCHAR(255),
    filled_by VARCHAR(255),
    is_distributed_filled INT,
    created_by VARCHAR(255),
    major_version INT,
    minor_version VARCHAR(255),
    version_status INT,
    approval_id VARCHAR(255),
    is_delete VARCHAR(255),
    before_param_id VARCHAR(255),
    operation VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS data_change_comment (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    param_detail_id VARCHAR(255),
    engine_model_id VARCHAR(255),
    subsystem_name VARCHAR(255),
    parameter_type VARCHAR(255),
    parts_name VARCHAR(255),
    parameter_name VARCHAR(255),
    parameter_value TEXT,
    change_comment TEXT,
    unit VARCHAR(255),
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6)
);

CREATE TABLE IF NOT EXISTS engine_review_list (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    process_topic VARCHAR(255),
    yc_or_oth VARCHAR(255),
    model_id VARCHAR(255),
    model_name VARCHAR(255),
    status_code INT,
    subsystem_name VARCHAR(255),
    applicant VARCHAR(255),
    status_description VARCHAR(255),
    approver_persons TEXT,
    node_name VARCHAR(255),
    review_comment TEXT,
    created_by VARCHAR(255),
    object_version_number INT,
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6),
    return_num INT,
    pre_node INT
);

CREATE TABLE IF NOT EXISTS param_approval_record (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    approval_id VARCHAR(255),
    node_name VARCHAR(255),
    assignee VARCHAR(255),
    operator VARCHAR(255),
    operate_time DATETIME(6),
    approval_comment VARCHAR(255),
    node_order INT,
    created_by VARCHAR(255),
    creation_date DATETIME(6),
    last_updated_by VARCHAR(255),
    last_update_date DATETIME(6),
    approval_level INT
);

CREATE TABLE IF NOT EXISTS yfsjglpt_common_parameter (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    common_name VARCHAR(255),
    common_type INT,
    create_by VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_common_parameters (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    parameter_id VARCHAR(255),
    common_id VARCHAR(255),
    is_global INT
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_global_parameter (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    subsystem_name VARCHAR(255),
    parameter_type VARCHAR(255),
    parts_name VARCHAR(255),
    parameter_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_analysis_common_parameters (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    model_name VARCHAR(255),
    plate VARCHAR(255),
    platform VARCHAR(255),
    series VARCHAR(255),
    project_name VARCHAR(255),
    project_number VARCHAR(255),
    emission VARCHAR(255),
    displacement_min BIGINT,
    displacement_max BIGINT,
    combustion_type VARCHAR(255),
    common_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_chart_common_parameter (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(255),
    chart_type VARCHAR(255),
    x_axis TEXT,
    y_axis TEXT,
    common_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS yfsjglpt_model_benchmarking_report (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(255),
    manufacturer_name VARCHAR(255),
    model_name VARCHAR(255),
    module VARCHAR(255),
    manufacturer_abbreviation VARCHAR(255),
    model_abbreviation VARCHAR(255),
    product_number VARCHAR(255),
    plate VARCHAR(255),
    platform VARCHAR(255),
    series VARCHAR(255),
    market_segment VARCHAR(255),
    project_name VARCHAR(255),
    project_number VARCHAR(255),
    subsystem VARCHAR(255),
    parts_name VARCHAR(255),
    file_path TEXT,
    file_name VARCHAR(255),
    upload_time DATETIME(6),
    status VARCHAR(255),
    create_by VARCHAR(255),
    is_delete INT,
    return_num INT
);

