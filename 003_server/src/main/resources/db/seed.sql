-- Rows a first start needs, run by both servers at start after Hibernate has made the tables
-- (spring.sql.init in application.properties). Each row is inserted only where absent, so a restart
-- changes nothing and values edited since stay as they are.

-- The admin (id 1, password in the README) and its role (id 1, level 1: every permission below)
INSERT IGNORE INTO t_mgr_role(id, created_at, guid, name, remark, level)
VALUES (1, NOW(), REPLACE(UUID(), '-', ''), 'admin', 'Administrator', 1);
INSERT IGNORE INTO t_mgr_user(id, created_at, guid, name, pwd, nickname, active, error_login_time)
VALUES (1, NOW(), UUID(), 'admin', MD5('Lannetra-admin-1'), 'Administrator', 1, 0);
INSERT INTO t_mgr_user_role(user_id, role_id)
SELECT 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_mgr_user_role WHERE user_id = 1 AND role_id = 1);

-- One menu per permission the management routes check (ShiroRealm grants the description), all held by role 1,
-- each with its own order (the menu trees are keyed by it)
INSERT INTO t_mgr_menu(id, created_at, name, description, state, type, menu_order)
SELECT NEXT VALUE FOR hibernate_sequence, NOW(), v.p, v.p, 1, 0, v.o FROM JSON_TABLE(
  '["user:adddomain", "user:addenv", "user:addmgrrole", "user:addmgruser",
  "user:addportalconfig", "user:addpricepackage", "user:auditresource", "user:auditresourceexpansion",
  "user:deleteaccountnotice", "user:deleteannotation", "user:deletedataset", "user:deletedomain",
  "user:deleteenv", "user:deleteharborproject", "user:deleteharborprojectversion", "user:deletemgrrole",
  "user:deletemgruser", "user:deletemodelmanage", "user:deletemodelmanageversion", "user:deleteportalconfig",
  "user:deletepricepackage", "user:deleteproject", "user:deletereautoml", "user:deleteresource",
  "user:deleteresourcejob", "user:deleteresourcejobparam", "user:deleteresourceport", "user:deleteservice",
  "user:deletestorage", "user:deleteticket", "user:editauditsettings", "user:editdomain",
  "user:editdomainorgstatus", "user:editengineshare", "user:editenv", "user:editharborprojectpublic",
  "user:editharborprojectremark", "user:editharborprojectstate", "user:editlicense", "user:editmgrlogo",
  "user:editmgrrole", "user:editmgruser", "user:editmgruserpwd", "user:editmgruserstate",
  "user:editnotice", "user:editoptionsettings", "user:editorguser", "user:editpaymentconfig",
  "user:editportalconfig", "user:editprice", "user:editpricepackage", "user:editpricepackagestatus",
  "user:editproject", "user:editprotalconfigsort", "user:editprotalconfigstate", "user:editregisterconfig",
  "user:editstorage", "user:edituserstate", "user:globalconfiguration", "user:gpumanager",
  "user:k8sengineremove", "user:managestorage", "user:publicproject", "user:reclaimresource",
  "user:recoveryresource", "user:replyticket", "user:resetresource", "user:resetresourcepwd",
  "user:resetstoragepwd", "user:restartresource", "user:selectaccountnotice", "user:selectannotation",
  "user:selectauditsettings", "user:selectautoml", "user:selectdataset", "user:selectdomain",
  "user:selectenv", "user:selectharborproject", "user:selecthomepage", "user:selectk8senginemonit",
  "user:selectk8sengineresource", "user:selectk8sengines", "user:selectk8sstorageengines", "user:selectk8sstorageresource",
  "user:selectlicense", "user:selectmgrlogo", "user:selectmgroperlog", "user:selectmgrrole",
  "user:selectmgruser", "user:selectmodelmanage", "user:selectnotice", "user:selectorg",
  "user:selectpaymentconfig", "user:selectpayments", "user:selectplatformimage", "user:selectprice",
  "user:selectpricepackage", "user:selectproject", "user:selectrecharges", "user:selectresource",
  "user:selectresourcejob", "user:selectservice", "user:selectstorage", "user:selectticket",
  "user:selectuser", "user:selectuserlogo", "user:setresourcepercent", "user:shareharborproject",
  "user:sharestorage", "user:startautoml", "user:startservice", "user:statusdomain",
  "user:stopautoml", "user:stopproject", "user:stopresourcejob", "user:stopservice"]',
  '$[*]' COLUMNS(o FOR ORDINALITY, p VARCHAR(100) PATH '$')) v WHERE NOT EXISTS (SELECT 1 FROM t_mgr_menu m WHERE m.description = v.p);
INSERT INTO t_mgr_permission(role_id, menu_id)
SELECT 1, m.id FROM t_mgr_menu m WHERE m.name = m.description AND m.description LIKE 'user:%'
  AND NOT EXISTS (SELECT 1 FROM t_mgr_permission p WHERE p.role_id = 1 AND p.menu_id = m.id);

-- System settings: notices (mail through the SMTP host on 127.0.0.1:2525, no SMS key), Alipay (not
-- configured), the billing sweep (deduction on, recycling off) and the images of the storage explorer
-- and of the image adaptation job (in the Harbor project "ai")
INSERT INTO t_system_config(created_at, config_name, config_value, encrypt, remark)
SELECT NOW(), v.n, v.v, 0, v.r FROM (
  SELECT 'PLATFORM' n, 'Lannetra' v, 'platform name in notices' r
  UNION ALL SELECT 'NOTICE_SEND_USER', '2', 'notices to users: 1 SMS, 2 mail'
  UNION ALL SELECT 'NOTICE_SEND_MGR', '2', 'notices to admins: 1 SMS, 2 mail'
  UNION ALL SELECT 'NOTICE_SMTP_HOST', '127.0.0.1', 'SMTP host'
  UNION ALL SELECT 'NOTICE_SMTP_PORT', '2525', 'SMTP port'
  UNION ALL SELECT 'NOTICE_SMTP_EMAIL', 'noreply@lannetra.local', 'sender address'
  UNION ALL SELECT 'NOTICE_SMTP_PWD', '', 'SMTP password (encrypted)'
  UNION ALL SELECT 'NOTICE_SMS_ACCESSKEY_ID', '', 'SMS access key id'
  UNION ALL SELECT 'NOTICE_SMS_ACCESSKEY_SECRET', '', 'SMS access key secret'
  UNION ALL SELECT 'NOTICE_SMS_SMSSIGN', '', 'SMS signature'
  UNION ALL SELECT 'Alipay_Config', '', 'Alipay on: true'
  UNION ALL SELECT 'Alipay_Partner', '', 'Alipay partner'
  UNION ALL SELECT 'Alipay_Sign_Type', '', 'Alipay sign type'
  UNION ALL SELECT 'Alipay_Key', '', 'Alipay private key'
  UNION ALL SELECT 'Alipay_Pub_Key', '', 'Alipay public key'
  UNION ALL SELECT 'AUTO_DEDUCTION', '1', 'billing sweep deducts: 1 on'
  UNION ALL SELECT 'AUTO_RECYCLING', '0', 'billing sweep reclaims: 1 on'
  UNION ALL SELECT 'TASK_EXPLORER_IMAGE', 'ai/explorer:v1', 'image of the storage explorer'
  UNION ALL SELECT 'ADAPT_JOB_IMAGE', 'ai/adapt:v1', 'image of the image adaptation job'
) v WHERE NOT EXISTS (SELECT 1 FROM t_system_config c WHERE c.config_name = v.n);

-- Mail templates: the frame (type 0) and one per notice the code sends (%name% are filled in)
INSERT INTO t_template_email(created_at, deleted, type, template_name, template_title, template_content)
SELECT NOW(), 0, v.t, v.n, v.s, v.c FROM (
  SELECT 0 t, 'frame' n, '%title%' s,
    '<html><body><img src=data:image/png;base64,%img%><h3>%title%</h3><p>%content%</p><p>%platform%</p></body></html>' c
  UNION ALL SELECT 1, 'test_smtp', '%platform%: test mail', 'The mail settings work.'
  UNION ALL SELECT 1, 'host_serial_number', '%platform%: host serial number', 'The host serial number is %serialnumber%.'
  UNION ALL SELECT 1, 'resource_audit_pass', '%platform%: environment approved', 'Your environment %resourcename% was approved.'
  UNION ALL SELECT 1, 'resource_audit_fail', '%platform%: environment refused', 'Your environment %resourcename% was refused: %remark%.'
  UNION ALL SELECT 1, 'resource_scale_audit_pass', '%platform%: scaling approved', 'The scaling of %resourcename% was approved.'
  UNION ALL SELECT 1, 'resource_scale_audit_fail', '%platform%: scaling refused', 'The scaling of %resourcename% was refused: %remark%.'
  UNION ALL SELECT 1, 'resource_to_be_audited', '%platform%: environment to approve', 'An environment waits for approval.'
  UNION ALL SELECT 1, 'resource_scale_audited', '%platform%: scaling to approve', 'A scaling waits for approval.'
  UNION ALL SELECT 1, 'invitation_join_deptment', '%platform%: team invitation', '%admin% invites you to the team %department%: %url%'
  UNION ALL SELECT 1, 'delete_depment', '%platform%: team deleted', '%adminname% deleted the team %department%.'
  UNION ALL SELECT 1, 'remove_deptment', '%platform%: removed from a team', '%adminname% removed you from the team %department%.'
  UNION ALL SELECT 1, 'job_training_start', '%platform%: training started', 'The training %resourceName% started.'
  UNION ALL SELECT 1, 'job_training_fail', '%platform%: training failed', 'The training %resourceName% failed.'
  UNION ALL SELECT 1, 'job_training_complete', '%platform%: training complete', 'The training %resourceName% is complete.'
  UNION ALL SELECT 1, 'experiment_running_start', '%platform%: experiment started', 'The experiment %resourceName% started.'
  UNION ALL SELECT 1, 'experiment_running_fail', '%platform%: experiment failed', 'The experiment %resourceName% failed.'
  UNION ALL SELECT 1, 'experiment_running_complete', '%platform%: experiment complete', 'The experiment %resourceName% is complete.'
  UNION ALL SELECT 1, 'resource_expiration_reminder', '%platform%: resource expires', 'The resource %resourcename% expires in %time%.'
  UNION ALL SELECT 1, 'resource_expiration_reclaim', '%platform%: resource reclaimed', 'The resource %resourcename% was reclaimed.'
  UNION ALL SELECT 1, 'org_balance_owe', '%platform%: balance owed', 'The organization %org% owes a balance; resources stop in %time%.'
  UNION ALL SELECT 1, 'org_automatic_renewal_failed', '%platform%: renewal failed', 'The automatic renewal of %resourcename% failed.'
  UNION ALL SELECT 1, 'org_expiration_reminder', '%platform%: organization expires', 'The organization %org% expires in %time%.'
  UNION ALL SELECT 1, 'org_disabled', '%platform%: organization disabled', 'The organization %org% was disabled.'
) v WHERE NOT EXISTS (SELECT 1 FROM t_template_email e WHERE e.template_name = v.n);

-- SMS templates (type 0), submitted to the SMS service under each new access key (##platform## filled in)
INSERT INTO t_template_sms(created_at, deleted, type, template_type, template_name, remark, template_content)
SELECT NOW(), 0, 0, 1, v.n, v.n, v.c FROM (
  SELECT 'resource_audit_pass' n, '##platform##: your environment ${resourceName} was approved.' c
  UNION ALL SELECT 'resource_audit_fail', '##platform##: your environment ${resourceName} was refused: ${reason}.'
  UNION ALL SELECT 'resource_scale_audit_pass', '##platform##: the scaling of ${resourceName} was approved.'
  UNION ALL SELECT 'resource_scale_audit_fail', '##platform##: the scaling of ${resourceName} was refused: ${reason}.'
  UNION ALL SELECT 'resource_to_be_audited', '##platform##: an environment waits for approval.'
  UNION ALL SELECT 'resource_scale_audited', '##platform##: a scaling waits for approval.'
  UNION ALL SELECT 'job_training_start', '##platform##: the training ${resourceName} started.'
  UNION ALL SELECT 'job_training_fail', '##platform##: the training ${resourceName} failed.'
  UNION ALL SELECT 'job_training_complete', '##platform##: the training ${resourceName} is complete.'
  UNION ALL SELECT 'experiment_running_start', '##platform##: the experiment ${resourceName} started.'
  UNION ALL SELECT 'experiment_running_fail', '##platform##: the experiment ${resourceName} failed.'
  UNION ALL SELECT 'experiment_running_complete', '##platform##: the experiment ${resourceName} is complete.'
  UNION ALL SELECT 'resource_expiration_reminder', '##platform##: the resource ${resourceName} expires in ${time}.'
  UNION ALL SELECT 'resource_expiration_reclaim', '##platform##: the resources ${resourceName1} of ${resourceName2} were reclaimed.'
  UNION ALL SELECT 'org_balance_owe', '##platform##: ${orgName} owes a balance; resources stop in ${time1} (${time2}).'
  UNION ALL SELECT 'org_automatic_renewal_failed', '##platform##: the automatic renewal of ${resourceName} failed.'
  UNION ALL SELECT 'org_expiration_reminder', '##platform##: ${orgName} expires in ${time}.'
  UNION ALL SELECT 'org_disabled', '##platform##: ${orgName} was disabled.'
) v WHERE NOT EXISTS (SELECT 1 FROM t_template_sms s WHERE s.template_name = v.n AND s.type = 0);

-- The portal logo (the built-in one: notices then use default.logo.image.base64.value)
INSERT INTO t_portal_config(created_at, name, remark, logo_url, status, orders)
SELECT NOW(), 'logo', '门户首页导航logo', '["../static/logo.png"]', 0, 1 FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM t_portal_config WHERE remark = '门户首页导航logo');

-- Register settings of new organizations (status 0: disabled until approved; empty quotas: unlimited)
-- and the register page entries (ids 1 and 2 keep their remarks)
INSERT INTO t_register_config(created_at, name, config_value, remark)
SELECT NOW(), v.n, v.v, v.r FROM (
  SELECT 'org_status' n, '0' v, 'status of a new organization: 1 enabled' r
  UNION ALL SELECT 'cpu', '', 'CPU quota (cores)'
  UNION ALL SELECT 'gpu', '', 'GPU quota per GPU type (JSON)'
  UNION ALL SELECT 'memory', '', 'memory quota (GB)'
  UNION ALL SELECT 'storage', '', 'storage quota (GB)'
  UNION ALL SELECT 'harbor', '', 'image storage quota (GB)'
) v WHERE NOT EXISTS (SELECT 1 FROM t_register_config c WHERE c.name = v.n);
INSERT IGNORE INTO t_user_configs(id, created_at, name, remark, status, type, is_login)
VALUES (1, NOW(), 'phone', 'phone number', 0, 0, 0), (2, NOW(), 'email', 'mail address', 1, 0, 0);

-- Template Harbor labels and platform frame images (domain_id NULL): HarborFactory copies them into each domain
INSERT INTO t_harbor_label(created_at, name, type, job_able, source, active, deleted)
SELECT NOW(), v.n, v.t, v.j, 0, 1, 0 FROM JSON_TABLE('[["tensorflow",0,1], ["pytorch",0,1], ["gpu",1,0], ["x86",1,0],
  ["active",1,0], ["ai-develop",1,0], ["ai-job",1,0], ["ai-serve",1,0], ["ai-annotation",1,0], ["ai-llm",1,0], ["ai-tti",1,0]]',
  '$[*]' COLUMNS(n VARCHAR(50) PATH '$[0]', t INT PATH '$[1]', j INT PATH '$[2]')) v
WHERE NOT EXISTS (SELECT 1 FROM t_harbor_label l WHERE l.domain_id IS NULL AND l.name = v.n);
INSERT INTO t_harbor_frame_repo(created_at, repository, tag, deleted)
SELECT NOW(), v.r, v.t, 0 FROM JSON_TABLE('[["frame_system/tensorflow","2.15.0"], ["frame_system/pytorch","2.1.0"]]',
  '$[*]' COLUMNS(r VARCHAR(255) PATH '$[0]', t VARCHAR(100) PATH '$[1]')) v
WHERE NOT EXISTS (SELECT 1 FROM t_harbor_frame_repo f WHERE f.domain_id IS NULL AND f.repository = v.r AND f.tag = v.t);
INSERT INTO t_harbor_tag_label(tag_id, label_id)
SELECT f.id, l.id FROM t_harbor_frame_repo f JOIN t_harbor_label l ON l.domain_id IS NULL
  AND l.name IN (SUBSTRING_INDEX(f.repository, '/', -1), 'x86', 'active', 'ai-develop', 'ai-job', 'ai-serve')
WHERE f.domain_id IS NULL AND f.repository IN ('frame_system/tensorflow', 'frame_system/pytorch')
  AND NOT EXISTS (SELECT 1 FROM t_harbor_tag_label t WHERE t.tag_id = f.id AND t.label_id = l.id);

-- Portal team permissions: id 1 "*" (every user holds it), one per permission the team routes check
-- (state 1: given to new teams) and a "member:" one per permission a team may open to its members
INSERT IGNORE INTO t_account_permission(id, created_at, name, permission, state, type)
VALUES (1, NOW(), 'all', '*', 0, 0);
INSERT INTO t_account_permission(created_at, name, permission, state, type)
SELECT NOW(), v.p, v.p, v.p NOT LIKE 'member:%', v.p LIKE 'member:%' FROM JSON_TABLE(
  '["annotation:delete", "annotation:name", "annotation:url", "automl:create",
  "automl:delete", "automl:paramsdelete", "automl:paramsedit", "automl:saveparam",
  "automl:start", "consumer:create", "consumer:remove", "consumer:state",
  "consumer:update", "image:create", "image:delete", "image:label",
  "image:remark", "image:share", "image:status", "info:group",
  "job:create", "job:param", "model:create", "model:delete",
  "model:import", "model:name", "resource:capacity", "resource:cephcapacity",
  "resource:change", "resource:create", "resource:frame", "resource:port",
  "resource:relet", "resource:replaceframework", "resource:reset", "service:delete",
  "service:edit", "service:name", "service:release", "service:start",
  "service:upload", "set:duration", "set:pack", "set:quantity",
  "set:resource", "storage:capacity", "storage:create", "storage:delete",
  "storage:name", "storage:password", "storage:scp", "storage:share",
  "storage:web", "member:annotation:delete", "member:annotation:name", "member:annotation:url",
  "member:automl:delete", "member:automl:paramsdelete", "member:automl:paramsedit", "member:automl:saveparam",
  "member:automl:start", "member:image:delete", "member:image:remark", "member:image:share",
  "member:model:create", "member:model:delete", "member:model:name", "member:resource:capacity",
  "member:resource:cephcapacity", "member:resource:change", "member:resource:frame", "member:resource:port",
  "member:resource:relet", "member:resource:reset", "member:service:delete", "member:service:edit",
  "member:service:name", "member:service:start", "member:service:upload", "member:storage:capacity",
  "member:storage:delete", "member:storage:name", "member:storage:password", "member:storage:scp",
  "member:storage:share", "member:storage:web"]',
  '$[*]' COLUMNS(p VARCHAR(30) PATH '$')) v WHERE NOT EXISTS (SELECT 1 FROM t_account_permission a WHERE a.permission = v.p);
