-- 初始数据：管理员 admin / admin123，拥有全部菜单项和可选功能的角色
INSERT INTO FW_SYS_USER (USER_ID, LOGIN_NAME, TRUE_NAME, PASSWORD, STATE, MUST_MODIFY, PASSWORD_MODIFY_TIME, CREATE_TIME, MODIFY_TIME, CREATOR, MODIFIEER)
	VALUES ('1', 'admin', '系统管理员', MD5('admin123'), 'Y', 'N', SYSDATE(), SYSDATE(), SYSDATE(), '1', '1');

INSERT INTO FW_ROLE (ID, NAME, DESCRIPTION, STATE) VALUES ('1', '系统管理员', '拥有全部权限', 'Y');
INSERT INTO FW_ROLE_USER (USER_ID, ROLE_ID) VALUES ('1', '1');

INSERT INTO FW_MENU_ITEM (MENU_ID, PARENT_MENU_ID, MENU_TITLE, START_URL, ICON, DISPLAY_ORDER, FORCING_FUNCTION, OPTIONAL_FUNCTION, STATE) VALUES
	('010000', '-1', '系统管理', '', '', 1, '', '', 'Y'),
	('010100', '010000', '安全管理', '', '', 1, '', '', 'Y'),
	('010101', '010100', '用户管理', 'securitymanage/user.html', '', 1, '修改用户', '新增用户,删除用户,重置密码,解除与锁定', 'Y'),
	('010102', '010100', '角色管理', 'securitymanage/role.html', '', 2, '修改角色', '建立角色,删除角色,配置角色权限', 'Y');

INSERT INTO FW_ROLE_MENU (ROLE_ID, MENU_ID) VALUES ('1', '010000'), ('1', '010100'), ('1', '010101'), ('1', '010102');
INSERT INTO FW_ROLE_OPTIONAL_FUNCTION (ROLE_ID, TREE_ITEM_ID) VALUES
	('1', '0101010'), ('1', '0101011'), ('1', '0101012'), ('1', '0101013'),
	('1', '0101020'), ('1', '0101021'), ('1', '0101022');

INSERT INTO FW_SEQUENCE (SEQ_NAME, CURRENT_VALUE) VALUES ('user_id', 100), ('role_id', 100);
