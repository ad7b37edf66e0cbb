/*
 * On login, makes sure the user has an organization and, when that organization is active, a
 * default department. It then syncs the user's account and password on each active registry domain
 * and checks the user in Bisheng. createOrg turns the registration config rows into quota
 * defaults. It builds the organization with its price packages, per-domain quotas and three level
 * configs. createDep adds the department, the user's membership, per-domain package links, quotas
 * taken from the organization's remaining capacity, and a filtered permission list. Several paths
 * only change fields on the passed-in User, Organization or HarborUser entities, with no
 * repository save call here.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AccountUserRegisterRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.HarborUserRepository;
import com.lannetra.server.dao.OrgConfigDepPackageRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrgConfigRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.RegisterConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.AccountUserRegister;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepPackage;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.RegisterConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Password;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectMember;
import com.lannetra.server.harbor.model.UserEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import net.sf.json.JSONObject;

import org.apache.shiro.crypto.hash.Sha1Hash;
import org.apache.tomcat.util.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AccountService {
    private static final Logger log = LoggerFactory.getLogger(AccountService.class);
    /**
     * Every final field is injected through the Lombok-generated constructor, which takes all of
     * them.
     */
    final OrgConfigRepository orgConfigRepository;
    final PermissionRepository permissionRepository;
    final PricePackageRepository pricePackageRepository;
    final OrganizationRepository organizationRepository;
    final AccountUserRegisterRepository accountUserRegisterRepository;
    final DomainRepository domainRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final RegisterConfigRepository registerConfigRepository;
    final PriceRepository priceRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DepUsersRepository depUsersRepository;
    final OrgConfigDepPackageRepository orgConfigDepPackageRepository;
    final DepQuotasRepository depQuotasRepository;
    final MessageUtil messageUtil;
    final UserRepository userRepository;
    final BishengService bishengService;
    final HarborUserRepository harborUserRepository;
    final HarborProjectRepository harborProjectRepository;

    /**
     * Used as the name of every department createDep builds. The placeholder has no default in the
     * annotation, so the property must be defined.
     */
    @Value("${dep.default.name}")
    private String depDefaultName;

    /**
     * Appended to the lowercased name-plus-guid prefix to form the snapshot project name searched
     * during migration.
     */
    private static final String SNAP_REPO = "-snapshot";

    /**
     * Suffix added to the random 32-character hex prefix that generateHarborEmail builds.
     */
    private static final String HARBOR_EMAIL_DOMAIN = "@registry-users.example";

    /**
     * 处理用户登录时的组织与部门创建，以及 Harbor 用户、镜像仓库、Bisheng 用户的同步初始化
     *
     * @param organization 用户所属组织
     * @param user 当前用户
     * @param rawPassword 用户明文密码
     */
    @Transactional
    public void doLogin(Organization organization, User user, String rawPassword) {
        // A null organization means the user has none yet. createOrg also attaches the new
        // organization to the user.
        if (organization == null) {
            organization = createOrg(user);
        }

        // A newly created organization takes its status from the org_status config, which defaults
        // to 0, so in that case no department is created on this login.
        if (shouldCreateDepartment(organization, user)) {
            createDep(user, organization);
        }

        // Runs on every login, after the organization and department work. Per-domain
        // ApiExceptions are logged rather than thrown, so a failing registry does not stop the
        // login.
        initializeHarborUsers(user, rawPassword);
        user.setPlaintextPassword(rawPassword);
        // Runs after the registry sync, and receives the raw password, not a hash.
        bishengService.checkBishengUserExist(user.getUsername(), rawPassword);
    }

    /**
     * 判断是否应创建部门。
     * 当组织状态为 1 且用户尚未被分配到任何部门时，返回 true。
     */
    private boolean shouldCreateDepartment(Organization organization, User user) {
        if (organization.getStatus() != 1) {
            return false;
        }
        // A null result and an empty list both count as having no department.
        List<DepUsers> depUsers = depUsersRepository.findByUserNotDeleted(user);
        return depUsers == null || depUsers.isEmpty();
    }

    /**
     * 遍历所有 Harbor 域，在每个域上完成 Harbor 用户的初始化或密码同步。
     */
    private void initializeHarborUsers(User user, String rawPassword) {
        // Only domains with deleted 0 and status 1 are used. Unlike createOrg, domains of type 1
        // are not skipped here.
        List<Domain> domains = domainRepository.findByDeletedAndStatus(0, 1);
        for (Domain domain : domains) {
            try {
                // A client is built for each domain id, so each registry is handled on its own.
                ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
                processHarborUser(harborApi, domain, user, rawPassword);
            } catch (ApiException e) {
                log.error("初始化 Harbor 用户失败，domain: {}, user: {}, {}",
                        domain.getId(), user.getUsername(), e.getResponseBody());
            }
        }
    }

    /**
     * 为当前用户在单个 Harbor 域中创建或更新 Harbor 用户（包含旧版用户名迁移逻辑）。
     */
    private void processHarborUser(ProductsApi harborApi, Domain domain, User user, String rawPassword) throws ApiException {
        // At most one local record per user and domain is taken.
        HarborUser existingHarborUser = harborUserRepository.findTopByUserAndDomain(user, domain);

        // Migration needs an existing record whose stored name differs from the current username.
        // A missing record goes to the normal path as null.
        if (existingHarborUser != null && isUsernameChanged(existingHarborUser, user)) {
            migrateLegacyHarborUser(harborApi, domain, existingHarborUser, user, rawPassword);
        } else {
            handleNormalHarborUser(harborApi, domain, existingHarborUser, user, rawPassword);
        }
    }

    /**
     * 判断旧版 Harbor 用户名是否与当前用户名不同（用于识别需要迁移的旧用户）。
     */
    private boolean isUsernameChanged(HarborUser harborUser, User currentUser) {
        return !harborUser.getHarborUsername().equals(currentUser.getUsername());
    }

    /**
     * 生成 Harbor 用户邮箱（基于随机 UUID）。
     */
    private String generateHarborEmail() {
        // A UUID string has 36 characters with four hyphens. Removing them leaves 32 hex
        // characters before the suffix.
        return UUID.randomUUID().toString().replaceAll("-", "") + HARBOR_EMAIL_DOMAIN;
    }

    /**
     * 根据用户名在 Harbor 中查找用户，精确匹配用户名。
     */
    private com.lannetra.server.harbor.model.User findHarborUserByName(ProductsApi harborApi, String username) throws ApiException {
        // Only the username is passed as a filter. The result is filtered again by exact equality,
        // so only an identical name is returned.
        List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(username, null, null, null);
        if (userList != null && !userList.isEmpty()) {
            return userList.stream()
                    .filter(u -> username.equals(u.getUsername()))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * 构建一个新的 Harbor 用户对象（用户名、角色、邮箱、密码）。
     */
    private com.lannetra.server.harbor.model.User createHarborUser(String username, String rawPassword) {
        com.lannetra.server.harbor.model.User harborUser = new com.lannetra.server.harbor.model.User();
        // The real name and role name are both set to the username. The raw password is sent as
        // given.
        harborUser.username(username)
                .realname(username)
                .roleName(username)
                .email(generateHarborEmail())
                .password(rawPassword);
        return harborUser;
    }

    /**
     * 为项目成员授予项目管理员权限。
     */
    private void grantProjectAdminPermission(ProductsApi harborApi, Long projectId,
                                             com.lannetra.server.harbor.model.User harborUser) throws ApiException {
        ProjectMember projectMember = new ProjectMember();
        projectMember.setRoleId(1);
        UserEntity userEntity = new UserEntity();
        userEntity.setUserId(harborUser.getUserId());
        userEntity.setUsername(harborUser.getUsername());
        projectMember.setMemberUser(userEntity);
        // An ApiException here is not caught in this method and propagates to its caller.
        harborApi.projectsProjectIdMembersPost(projectId, projectMember);
    }

    /**
     * 迁移旧版用户名的 Harbor 用户：
     * 1. 在 Harbor 中按当前用户名查找用户，不存在则创建；
     * 2. 将用户下的所有在线项目权限转移到新用户；
     * 3. 将用户下的所有快照项目权限转移到新用户；
     * 4. 删除旧 Harbor 用户；
     * 5. 更新本地 HarborUser 表与 User 表中的 Harbor 凭证。
     */
    private void migrateLegacyHarborUser(ProductsApi harborApi, Domain domain, HarborUser oldHarborUserRecord,
                                         User user, String rawPassword) throws ApiException {
        // An existing remote account under the current name is reused; otherwise one is created.
        com.lannetra.server.harbor.model.User harborUser = findHarborUserByName(harborApi, user.getUsername());
        if (harborUser == null) {
            harborUser = createHarborUser(user.getUsername(), rawPassword);
            harborApi.usersPost(harborUser);
        }

        // Covers projects owned by this user's id that are not deleted. A failed grant here aborts
        // the rest of the migration for this domain, unlike the snapshot grants below.
        List<HarborProject> projectList = harborProjectRepository.findByOwnerIdAndDeleted(user.getId(), 0);
        if (projectList != null && !projectList.isEmpty()) {
            for (HarborProject project : projectList) {
                grantProjectAdminPermission(harborApi, project.getProjectId(), harborUser);
            }
        }

        // Example: username "alice" and guid "0123456789abcdef..." give "alice0123456789ab" and
        // the project name "alice0123456789ab-snapshot". The guid needs at least 12 characters, or
        // substring throws.
        String harborUsername = user.getUsername() + user.getGuid().substring(0, 12);
        String projectName = (harborUsername.toLowerCase() + SNAP_REPO);
        // The name is passed as a search filter, and each project returned gets the grant.
        List<Project> snapshotProjects = harborApi.projectsGet(projectName, null, null, null, null);
        if (snapshotProjects != null && !snapshotProjects.isEmpty()) {
            for (Project project : snapshotProjects) {
                try {
                    // Each snapshot grant fails on its own: an error is logged and the loop goes
                    // on.
                    grantProjectAdminPermission(harborApi, (long) project.getProjectId(), harborUser);
                } catch (ApiException e) {
                    log.error("授予快照仓库权限失败，projectId: {}", project.getProjectId(), e);
                }
            }
        }

        // The old remote account is removed only after the new one has been granted the projects,
        // so the projects keep an admin.
        deleteOldHarborUser(harborApi, oldHarborUserRecord.getHarborUsername());

        // The record is renamed and given an encrypted password in memory; no repository save
        // follows in this method.
        oldHarborUserRecord.setHarborUsername(user.getUsername());
        oldHarborUserRecord.setHarborPassword(SecurityUtil.encrypt(rawPassword));
        // The user entity keeps a Base64 SHA-1 hash of the password, not the
        // SecurityUtil-encrypted form stored on the record.
        user.setHarborPassword(new Sha1Hash(rawPassword).toBase64());
    }

    /**
     * 删除指定用户名的旧 Harbor 用户。
     */
    private void deleteOldHarborUser(ProductsApi harborApi, String oldUsername) throws ApiException {
        com.lannetra.server.harbor.model.User oldHarborUser = findHarborUserByName(harborApi, oldUsername);
        if (oldHarborUser != null) {
            harborApi.usersUserIdDelete(oldHarborUser.getUserId());
        }
    }

    /**
     * 对 Harbor 密码进行解密（校验是否已加密）。
     */
    private String decryptHarborPassword(String encryptedPassword) {
        // Null or empty values are returned unchanged.
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return encryptedPassword;
        }
        Base64 base64 = new Base64();
        // A stored value is decrypted only when its Base64-decoded length is a multiple of 8.
        // Otherwise it is returned as it is and treated as the old password. Example: 16 decoded
        // bytes leads to a decrypt attempt, and 10 bytes does not.
        if (base64.decode(encryptedPassword.getBytes()).length % 8 == 0) {
            String decrypted = SecurityUtil.decrypt(encryptedPassword);
            // An empty decryption result falls back to the stored string.
            return decrypted.isEmpty() ? encryptedPassword : decrypted;
        }
        return encryptedPassword;
    }

    /**
     * 更新 Harbor 用户密码：通过 PUT 接口提交旧密码与新密码，成功后更新本地记录。
     */
    private void updateHarborPassword(ProductsApi harborApi, HarborUser harborUserRecord,
                                      com.lannetra.server.harbor.model.User harborUser,
                                      String newPassword, String oldPassword) {
        Password harborPwd = new Password();
        harborPwd.setNewPassword(newPassword);
        harborPwd.setOldPassword(oldPassword);
        try {
            // The registry needs the current password to change it. On failure only a warning is
            // logged and the login carries on.
            harborApi.usersUserIdPasswordPut(harborUser.getUserId(), harborPwd);
            // The local record gets the new encrypted password only after the PUT succeeds, so a
            // failed call leaves the old value for the next comparison.
            harborUserRecord.setHarborPassword(SecurityUtil.encrypt(newPassword));
        } catch (ApiException e) {
            log.warn("更新 Harbor 密码失败，userId: {}, {}", harborUser.getUserId(), e.getResponseBody());
        }
    }

    /**
     * 将 Harbor 用户信息保存到本地数据库。
     */
    private void saveHarborUserToDb(User user, Domain domain, String rawPassword) {
        // A new record keyed by user and domain stores the current username and the encrypted raw
        // password.
        HarborUser harborUserRecord = new HarborUser();
        harborUserRecord.setUser(user);
        harborUserRecord.setDomain(domain);
        harborUserRecord.setHarborUsername(user.getUsername());
        harborUserRecord.setHarborPassword(SecurityUtil.encrypt(rawPassword));
        harborUserRepository.save(harborUserRecord);
    }

    /**
     * 处理常规 Harbor 用户：若用户已存在则必要时同步密码；若不存在则创建用户并保存到本地。
     */
    private void handleNormalHarborUser(ProductsApi harborApi, Domain domain, HarborUser existingRecord,
                                        User user, String rawPassword) throws ApiException {
        com.lannetra.server.harbor.model.User harborUser = findHarborUserByName(harborApi, user.getUsername());

        // When both the remote account and the local record exist, nothing is sent if the raw
        // password equals the decrypted stored one.
        if (harborUser != null && existingRecord != null) {
            String oldPassword = decryptHarborPassword(existingRecord.getHarborPassword());
            if (!rawPassword.equals(oldPassword)) {
                updateHarborPassword(harborApi, existingRecord, harborUser, rawPassword, oldPassword);
                // Runs whether or not the PUT above succeeded, because updateHarborPassword
                // swallows its own failures.
                user.setHarborPassword(user.getPassword());
            }
        } else if (harborUser != null && existingRecord == null) {
            saveHarborUserToDb(user, domain, rawPassword);
        } else {
            harborUser = createHarborUser(user.getUsername(), rawPassword);
            harborApi.usersPost(harborUser);
            saveHarborUserToDb(user, domain, rawPassword);
        }
    }

    public Organization createOrg(User user) {

        // Config rows are matched by name, and unknown names are ignored. Status defaults to 0 and
        // the numeric quotas default to -1, which createDep later passes through without
        // subtraction.
        List<RegisterConfig> registerConfigList = this.registerConfigRepository.findAll();
        Integer orgStatus = 0;
        Integer cpu = -1;
        Map<String,Integer> gpu=new HashMap<>();
        Integer memory = -1;
        Integer storage = -1;
        Integer harborStorage = -1;
        //region 配额数据
        for (RegisterConfig rc : registerConfigList) {
            switch (rc.getName()) {
                case "org_status":
                    // Integer.valueOf throws NumberFormatException for non-numeric text, which
                    // aborts the transaction.
                    orgStatus = StringUtils.isEmpty(rc.getValue()) ? 0 : Integer.valueOf(rc.getValue());
                    break;
                case "cpu":
                    cpu = StringUtils.isEmpty(rc.getValue()) ? -1 : Integer.valueOf(rc.getValue());
                    break;
                case "gpu":
                    // The gpu value is parsed only when it is JSON. Otherwise the map stays empty,
                    // and every GPU type later gets -1.
                    if (rc.getValue() != null && !rc.getValue().isEmpty() && StringUtils.isJson(rc.getValue())) {
                        gpu = (Map<String, Integer>) JSON.parse(rc.getValue());
                    }
                    break;
                case "memory":
                    memory = StringUtils.isEmpty(rc.getValue()) ? -1 : Integer.valueOf(rc.getValue());
                    break;
                case "storage":
                    storage = StringUtils.isEmpty(rc.getValue()) ? -1 : Integer.valueOf(rc.getValue());
                    break;
                case "harbor":
                    harborStorage = StringUtils.isEmpty(rc.getValue()) ? -1 : Integer.valueOf(rc.getValue());
                    break;
                default:
                    break;
            }
        }
        //endregion
        Organization organization = new Organization();
        //region 基本信息、价格和权限
        AccountUserRegister register = accountUserRegisterRepository.findByUser(user);
        // The source comes from the user's registration type and defaults to 1 when there is no
        // registration or no type.
        if (register != null && register.getType() != null) {
            organization.setSource(register.getType());
        } else {
            organization.setSource(1);
        }
        organization.setCreator(user.getUsername());
        organization.setCreatedAt(new Date());
        organization.setName(user.getUsername());
        organization.setGuid(UUID.randomUUID().toString().replace("-", ""));
        organization.setStatus(orgStatus);
        organization.setDeleted(0);

        // Each list holds the packages of one type (1 to 4) that have status 1, are not deleted
        // and are flagged for every organization. createDep later copies these lists into
        // department package links.
        List<PricePackage> allResources = pricePackageRepository.findByTypeAndStatusAndDeletedAndIsAllOrg(1, 1, 0, true);
        List<PricePackage> allK8sJobs = pricePackageRepository.findByTypeAndStatusAndDeletedAndIsAllOrg(2, 1, 0, true);
        List<PricePackage> allServices = pricePackageRepository.findByTypeAndStatusAndDeletedAndIsAllOrg(3, 1, 0, true);
        List<PricePackage> allAnnotations = pricePackageRepository.findByTypeAndStatusAndDeletedAndIsAllOrg(4, 1, 0, true);
        organization.setResourcePricePackage(allResources);
        organization.setJobPricePackage(allK8sJobs);
        organization.setModelPricePackage(allServices);
        organization.setAnnotationPackage(allAnnotations);
        // Saved before the quota rows and configs below refer to it.
        organizationRepository.save(organization);

        List<Domain> domainList = this.domainRepository.findByDeletedAndStatus(0, 1);
        if (domainList != null && domainList.size() > 0) {
            for (Domain d : domainList) {
                // Domains of type 1 get no organization quota row.
                if(d.getType()==1){continue;}
                OrganizationQuotas quotas = new OrganizationQuotas();
                quotas.setOrganization(organization);
                quotas.setDomain(d);
                quotas.setDeleted(0);
                quotas.setStatus(1);
                quotas.setResourceCount(-1);
                quotas.setJobCount(-1);
                quotas.setModelCount(-1);
                // Only an active organization (status 1) gets the configured CPU, memory, storage,
                // registry storage and GPU quotas. Any other status gets storage 100, and those
                // other fields are left unset.
                if (orgStatus == 1) {
                    quotas.setCpuQuota(cpu);
                    quotas.setMemoryQuota(memory);
                    quotas.setStorage(storage);
                    quotas.setHarborStorage(harborStorage);

                    // The GPU types are the distinct charge items of type-1 prices in this domain.
                    List<Price> priceGpuList=this.priceRepository.findByTypeAndDomainAndDeleted(1,d,0);
                    List<String> gpuType = new ArrayList<>();
                    for(Price price : priceGpuList){
                        if(!gpuType.contains(price.getChargeItem())){
                            gpuType.add(price.getChargeItem());
                        }
                    }
                    // Example: charge items "t1" and "t2" with a gpu config of {"t1":4} give
                    // {"t1":4,"t2":-1}, stored as a string.
                    JSONObject jsonObject= new JSONObject();
                    for(String s:gpuType) {
                        if (gpu.get(s) != null && !StringUtils.isEmpty(String.valueOf(gpu.get(s)))) {
                            jsonObject.put(s, Integer.valueOf(String.valueOf(gpu.get(s))));
                        } else {
                            jsonObject.put(s, -1);
                        }
                    }
                    quotas.setGpuQuota(String.valueOf(jsonObject));
                } else {
                    quotas.setStorage(100);
                }
                organizationQuotasRepository.save(quotas);
            }
        }
        // The user entity gets the organization, state 1 and level 1 here, with no save call in
        // this method.
        user.setOrganization(organization);
        user.setState(1);
        user.setLevel(1);
        //endregion
        List<OrgConfig> orgConfigsList = new ArrayList<>();

        // Three configs are saved, with levels 1 (department), 2 (admin) and 3 (member) and
        // localized names. createDep looks up the level-1 config.
        OrgConfig orgConfig = new OrgConfig();
        orgConfig.setDeleted(0);
        orgConfig.setOrganization(organization);
        orgConfig.setLevel(1);
        orgConfig.setName(messageUtil.getMessage("msg.dep"));
        orgConfigsList.add(orgConfig);
        orgConfigRepository.save(orgConfig);

        orgConfig = new OrgConfig();
        orgConfig.setDeleted(0);
        orgConfig.setOrganization(organization);
        orgConfig.setLevel(2);
        orgConfig.setName(messageUtil.getMessage("msg.admin"));
        orgConfigsList.add(orgConfig);
        orgConfigRepository.save(orgConfig);

        orgConfig = new OrgConfig();
        orgConfig.setDeleted(0);
        orgConfig.setOrganization(organization);
        orgConfig.setLevel(3);
        orgConfig.setName(messageUtil.getMessage("msg.member"));
        orgConfigsList.add(orgConfig);
        orgConfigRepository.save(orgConfig);

        organization.setOrgConfigs(orgConfigsList);
        // Permissions of type 2 become the organization's permission list. createDep reads that
        // list to filter department permissions.
        List<Permission> permissions = permissionRepository.findByType(2);
        organization.setOrganizationPermission(permissions);
        return organization;
    }

    public OrgConfigDepartment createDep(User user, Organization organization) {

        OrgConfigDepartment department = new OrgConfigDepartment();
        department.setGuid(UUID.randomUUID().toString().replace("-", ""));
        department.setName(depDefaultName);
        // Expects the level-1 config that createOrg saves for the organization.
        OrgConfig orgConfig = orgConfigRepository.findByOrganizationAndLevel(organization, 1);
        department.setOrgConfig(orgConfig);
        department.setCreator(user.getUsername());
        department.setCreatedAt(new Date());
        department.setDeleted(0);
        department.setStatus(1);
        // Saved first so the membership, package links and quotas below can refer to it.
        orgConfigDepartmentRepository.save(department);

        //部门成员
        DepUsers depUsers = new DepUsers();
        depUsers.setUser(user);
        depUsers.setDepartment(department);
        depUsers.setType(1);
        depUsers.setCreatedAt(new Date());
        depUsers.setState(1);
        depUsersRepository.save(depUsers);

        List<PricePackage> depPackages = new ArrayList<>();
        // All four package lists on the organization must be non-null, because addAll throws on a
        // null argument.
        List<PricePackage> allResources = organization.getResourcePricePackage();
        List<PricePackage> allK8sJobs = organization.getJobPricePackage();
        List<PricePackage> allServices = organization.getModelPricePackage();
        List<PricePackage> allAnnotations = organization.getAnnotationPackage();
        depPackages.addAll(allResources);
        depPackages.addAll(allK8sJobs);
        depPackages.addAll(allServices);
        depPackages.addAll(allAnnotations);
        List<Domain> domainList = this.domainRepository.findByDeletedAndStatus(0, 1);
        if (domainList != null && domainList.size() > 0) {
            for (Domain d : domainList) {
                for (PricePackage pricePackage : depPackages) {
                    // A package is linked only to the domain it belongs to, and only when it is
                    // not deleted and has status 1. Packages with no domain are skipped.
                    if (pricePackage.getDomain() != null && pricePackage.getDomain().getId().equals(d.getId()) && pricePackage.getDeleted() != 1 && pricePackage.getStatus() == 1) {
                    OrgConfigDepPackage depPackage = new OrgConfigDepPackage();
                    depPackage.setDepartment(department);
                    depPackage.setPricePackage(pricePackage);
                    depPackage.setDomain(d);
                    orgConfigDepPackageRepository.save(depPackage);
                  }
                }
                DepQuotas depQuotas = new DepQuotas();

                //region 一级部门配额信息
                //获取组织配额
                OrganizationQuotas orgQuotas = this.organizationQuotasRepository.findByOrganizationAndDomainId(organization, d.getId());
                Integer orgCapacity, orgHarborStorage;
                if (null == orgQuotas) {
                    orgCapacity = -1;
                    orgHarborStorage = -1;
                } else {
                    orgCapacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage() : -1;
                    orgHarborStorage = orgQuotas.getHarborStorage() != null ? orgQuotas.getHarborStorage() : -1;
                }

                //获取已分配的一级部门总配额
                Integer allocated = this.depQuotasRepository.sumOrgAllocated(organization, d.getId());
                if (null == allocated) {
                    allocated = 0;
                }
                int capacity;
                if (orgCapacity == -1) {
                    capacity = -1;
                } else {
                    // Example: organization storage 100 with 30 allocated gives 70, and 120
                    // allocated gives 0 because negatives are clamped. An organization value of -1
                    // stays -1.
                    capacity = orgCapacity - allocated > 0 ? orgCapacity - allocated : 0;
                }

                // Registry storage follows the same rule: -1 passes through, and otherwise the
                // remainder is clamped at 0.
                Integer allocatedHarbor = this.depQuotasRepository.sumOrgharborStorageAllocated(organization, d.getId());
                if (null == allocatedHarbor) {
                    allocatedHarbor = 0;
                }
                int harborStorage;
                if (orgHarborStorage == -1) {
                    harborStorage = -1;
                } else {
                    harborStorage = orgHarborStorage - allocatedHarbor > 0 ? orgHarborStorage - allocatedHarbor : 0;
                }
                //endregion

                //region 一级部门配额赋值
                depQuotas.setStorage(capacity);
                depQuotas.setHarborStorage(harborStorage);
                // Per-user storage and all count and time limits are set to -1.
                depQuotas.setUserStorage(-1);
                depQuotas.setOrganization(organization);
                depQuotas.setDepartment(department);
                depQuotas.setDomain(d);
                depQuotas.setResourceCount(-1);
                depQuotas.setJobCount(-1);
                depQuotas.setModelCount(-1);
                depQuotas.setResourceTime(-1.0);
                depQuotas.setJobTime(-1.0);
                depQuotas.setModelTime(-1.0);
                depQuotas.setAutomlCount(-1);
                depQuotas.setAutomlTime(-1.0);
                //endregion

                depQuotasRepository.save(depQuotas);
            }
        }


        //region 一级部门默认权限
        List<Permission> defaultPermissions = permissionRepository.findAll();
        List<Permission> permissionsSelect = new ArrayList<>();
        List<String> orgPermissionCodes = new ArrayList<>();
        // These three codes are always allowed, whatever the organization's permissions are.
        orgPermissionCodes.add("consumer");
        orgPermissionCodes.add("info");
        orgPermissionCodes.add("set");
        if (null != organization.getOrganizationPermission()) {
            for (Permission p : organization.getOrganizationPermission()) {
                // Organization permission strings are added with only the "member:" prefix
                // removed.
                orgPermissionCodes.add(p.getPermission().replace("member:", ""));
            }
        }
        for (Permission p : defaultPermissions) {
            // Example: "member:job:create" becomes "job:create" and then "job". It is selected
            // when "job" is among the codes and the permission's type is not -1.
            String pp = p.getPermission().replace("member:", "");
            if (pp.contains(":")) pp = pp.substring(0, pp.indexOf(":"));
            if (p.getType() != -1) {
                if (orgPermissionCodes.contains(pp)) {
                    permissionsSelect.add(p);
                }
            }
        }
        // The selected list is set on the department entity; no save follows in this method.
        department.setPermissions(permissionsSelect);
        //endregion
        return department;
    }

}
