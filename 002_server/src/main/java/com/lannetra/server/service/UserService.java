/*
 * Registers a new account. Each of the two public methods builds a fresh organization with price
 * packages, per-domain quotas, three org-config levels and two zero balances, then saves the user,
 * a registration record and department membership, all inside one transaction. createUser always
 * gives the user a new department named Default, while createUserJoinDep derives the level from
 * the username and either joins an existing department named admin or creates one. Both then walk
 * every active domain, aligning an account on that domain's registry through ProductsApi and the
 * HarborUser mapping, and creating a per-user storage through StorageService. An ApiException from
 * the registry and any exception from storage creation are caught per domain, so they don't stop
 * the loop.
 */
package com.lannetra.server.service;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.dao.AccountUserRegisterRepository;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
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
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.AccountUserRegister;
import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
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
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Password;
import com.lannetra.server.harbor.model.ProjectMember;
import com.lannetra.server.harbor.model.UserEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import org.apache.shiro.crypto.hash.Sha1Hash;
import org.apache.tomcat.util.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class UserService {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);
    final UserRepository userRepository;
    final DepUsersRepository depUsersRepository;
    final PermissionRepository permissionRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DomainRepository domainRepository;

    final SystemConfigRepository systemConfigRepository;
    final OrganizationRepository organizationRepository;
    final PricePackageRepository pricePackageRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final OrgConfigRepository orgConfigRepository;
    final AccountUserRegisterRepository accountUserRegisterRepository;
    final OrgConfigDepPackageRepository orgConfigDepPackageRepository;
    final DepQuotasRepository depQuotasRepository;
    final BalancesRepository balancesRepository;
    /**
     * Resolves the msg.dep, msg.admin and msg.member keys that name the three OrgConfig levels
     * each new organization gets.
     */
    final MessageUtil messageUtil;

    final DepUserQuotasRepository depUserQuotasRepository;

    /**
     * Holds one mapping per user and domain, with the registry account name and a password stored
     * through SecurityUtil.encrypt.
     */
    final HarborUserRepository harborUserRepository;
    /**
     * Looked up by owner id, so that an account moved to a new name can be added to the projects
     * the user owns.
     */
    final HarborProjectRepository harborProjectRepository;

    final StorageRepository storageRepository;
    /**
     * Creates the per-user storage at the end of each domain iteration; storageRepository is
     * checked first so that an existing undeleted entry is not created twice.
     */
    final StorageService storageService;

    /**
     * Registers a user at the given level with a new organization of its own and a department
     * named Default, which the user joins with type 1, then sets up registry accounts and storage
     * on each active domain. All database writes share this transaction, but the registry calls
     * are remote and are not undone by a rollback. Returns the saved User, whose harborPassword
     * may have been set during the domain loop.
     */
    @Transactional
    public User createUser(String username, String name, String password, Integer level) {
        Date now = new Date();

        User user = new User();

        //每个组织添加资源、任务和服务套餐
        List<PricePackage> allResources = pricePackageRepository.findByTypeAndStatusAndDeleted(1, 1, 0);
        // Together with the type 1 query above, loads active (status 1), undeleted (deleted 0)
        // packages for type codes 2, 3 and 4; the four lists are attached to the organization and
        // later merged for the department.
        List<PricePackage> allK8sJobs = pricePackageRepository.findByTypeAndStatusAndDeleted(2, 1, 0);
        List<PricePackage> allServices = pricePackageRepository.findByTypeAndStatusAndDeleted(3, 1, 0);
        List<PricePackage> allAnnotations = pricePackageRepository.findByTypeAndStatusAndDeleted(4, 1, 0);

        //创建组织
        Organization organization = new Organization();
        // The new organization gets source 1, status 1, free 1 and deleted 0. Its guid is a random
        // UUID with the dashes removed, so the 36-character UUID text becomes 32 hex characters.
        organization.setSource(1);
        organization.setCreator(username);
        organization.setCreatedAt(now);
        organization.setName(name);
        organization.setGuid(UUID.randomUUID().toString().replace("-", ""));
        organization.setStatus(1);
        organization.setDeleted(0);
        organization.setFree(1);
        organization.setResourcePricePackage(allResources);
        organization.setJobPricePackage(allK8sJobs);
        organization.setModelPricePackage(allServices);
        organization.setAnnotationPackage(allAnnotations);

        // Saved first so that it has an id for the quota rows and for the re-read below.
        organizationRepository.save(organization);

        // Active, undeleted domains. This list drives the organization quotas here, the department
        // packages and quotas later, and the registry and storage loop at the end.
        List<Domain> domainList = domainRepository.findByDeletedAndStatus(0, 1);
        //组织资源配额信息
        if (domainList != null && domainList.size() > 0) {
            for (Domain d : domainList) {
                //跳过类型为1的数据中心
                if(d.getType().intValue() == 1){
                    continue;
                }
                // Type 1 domains never reach this point, so they get no OrganizationQuotas row;
                // every other active domain gets one with all three counts and both storage limits
                // set to -1.
                OrganizationQuotas quotas = new OrganizationQuotas();
                quotas.setOrganization(organization);
                quotas.setDeleted(0);
                quotas.setStatus(1);
                quotas.setResourceCount(-1);
                quotas.setJobCount(-1);
                quotas.setModelCount(-1);
                quotas.setStorage(-1);
                quotas.setDomain(d);
                quotas.setHarborStorage(-1);

                organizationQuotasRepository.save(quotas);
            }
        }

        //再次从数据库读取组织
        organization = organizationRepository.findOne(organization.getId());

        //向数据库存入用户信息
        user.setState(1);
        // The level is stored exactly as passed in, whereas createUserJoinDep derives it from the
        // username.
        user.setLevel(level);

        //默认添加三级组织配置
        List<OrgConfig> orgConfigsList = new ArrayList<>();

        // Three OrgConfig rows at levels 1, 2 and 3 are saved one by one, each linked to the
        // re-read organization. The level-1 row is fetched again by findByOrganizationAndLevel
        // when the Default department is built, so it must be saved before that step.
        OrgConfig orgConfig1 = new OrgConfig();
        orgConfig1.setDeleted(0);
        orgConfig1.setOrganization(organization);
        orgConfig1.setLevel(1);
        orgConfig1.setName(messageUtil.getMessage("msg.dep"));
        orgConfigsList.add(orgConfig1);
        orgConfigRepository.save(orgConfig1);


        OrgConfig orgConfig2 = new OrgConfig();
        orgConfig2.setDeleted(0);
        orgConfig2.setOrganization(organization);
        orgConfig2.setLevel(2);
        orgConfig2.setName(messageUtil.getMessage("msg.admin"));
        orgConfigsList.add(orgConfig2);
        orgConfigRepository.save(orgConfig2);


        OrgConfig orgConfig3 = new OrgConfig();
        orgConfig3.setDeleted(0);
        orgConfig3.setOrganization(organization);
        orgConfig3.setLevel(3);
        orgConfig3.setName(messageUtil.getMessage("msg.member"));
        orgConfigsList.add(orgConfig3);
        orgConfigRepository.save(orgConfig3);

        // Keeps the organization's own list in step with the three rows just saved, for code that
        // reads it later in this transaction.
        organization.setOrgConfigs(orgConfigsList);

        //用户余额
        Balance balance = balancesRepository.findByOrganizationAndTypeAndStatus(organization, 0, 0);
        // Two balances are ensured, type 0 and type 1, both with status 0 and money 0.0. Each is
        // created only when no row with this organization, that type and status 0 is found.
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(organization);
            balance.setStatus(0);
            balance.setType(0);
            balance.setMoney(0.0);
            balancesRepository.save(balance);
        }
        //用户赠送金
        balance = balancesRepository.findByOrganizationAndTypeAndStatus(organization, 1, 0);
        // Same check for the type 1 balance; reusing the variable is fine because the type 0 row
        // has already been saved.
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(organization);
            balance.setStatus(0);
            balance.setType(1);
            balance.setMoney(0.0);
            balancesRepository.save(balance);
        }

        // The stored password below is the Base64 form of an unsalted SHA-1 digest from Shiro's
        // Sha1Hash, and the same derivation fills harborPassword in the domain loop.
        user.setDeleted(0);
        user.setUsername(username);
        user.setName(name);
        //SHA-1加密
        user.setPassword(new Sha1Hash(password).toBase64());
        user.setPlaintextPassword(password);
        // The user guid is also a dash-free UUID; the storage lookup later still strips dashes
        // from it, which leaves it unchanged.
        user.setGuid(UUID.randomUUID().toString().replace("-", ""));
        user.setCreatedAt(now);
        user.setUpdatedAt(user.getCreatedAt());
        user.setOrganization(organization);

        List<Permission> permissions = new ArrayList<>(1);
        // The user starts with exactly one direct permission, the row with id 1.
        permissions.add(permissionRepository.findOne(1L));
        user.setPermissions(permissions);

        // USER_AUDIT decides the initial status. A value equal to true ignoring case, such as
        // TRUE, gives 0, while any other value or a missing config row gives 1.
        SystemConfig systemConfig = systemConfigRepository.findByConfigName("USER_AUDIT");
        String userAudit = "false";
        if (systemConfig != null) {
            userAudit = systemConfig.getConfigValue();
        }
        if ("true".equalsIgnoreCase(userAudit)) {
            user.setStatus(0);
        } else {
            user.setStatus(1);
        }

        // Saved before the registration record, the DepUsers row and the HarborUser rows, since
        // each of them references the user.
        userRepository.save(user);

        AccountUserRegister userRegister = new AccountUserRegister();
        userRegister.setUser(user);
        // A registration record of type 1, stamped with the same instant as the user and
        // organization.
        userRegister.setType(1);
        userRegister.setCreatedAt(now);
        accountUserRegisterRepository.save(userRegister);

        // Every user created here gets a fresh department named Default under its own level-1
        // OrgConfig; unlike createUserJoinDep, there is no lookup of an existing department.
        String defaultName = "Default";
        logger.info("新建部门："+defaultName+" ++++++++++++++++++++++++++++++");
        OrgConfigDepartment department = new OrgConfigDepartment();
        department.setGuid(UUID.randomUUID().toString().replace("-", ""));
        department.setName(defaultName);
        // Returns the orgConfig1 row saved above, which is why the three configs are saved before
        // this point.
        OrgConfig orgConfig = orgConfigRepository.findByOrganizationAndLevel(organization,1);
        department.setOrgConfig(orgConfig);
        department.setCreator(user.getUsername());
        department.setCreatedAt(new Date());
        department.setDeleted(0);
        department.setStatus(1);
        department.setCreator(user.getUsername());
        orgConfigDepartmentRepository.save(department);

        // The creating user is linked to its department with type 1; a user who joins an existing
        // department in createUserJoinDep gets type 3.
        DepUsers depUsers = new DepUsers();
        depUsers.setUser(user);
        depUsers.setDepartment(department);
        depUsers.setType(1);
        depUsers.setCreatedAt(new Date());
        depUsers.setState(1);
        depUsersRepository.save(depUsers);

        // 所有套餐
        List<PricePackage> depPackages = new ArrayList<>();
        // Merges the four package lists into one. A null or empty list is skipped, so depPackages
        // may end up empty, and then no package rows are written.
        if (null != allResources && !allResources.isEmpty()) {
            depPackages.addAll(allResources);
        }
        if (null != allK8sJobs && !allK8sJobs.isEmpty()) {
            depPackages.addAll(allK8sJobs);
        }
        if (null != allServices && !allServices.isEmpty()) {
            depPackages.addAll(allServices);
        }
        if (null != allAnnotations && !allAnnotations.isEmpty()) {
            depPackages.addAll(allAnnotations);
        }

        //部门套餐关系
        if (domainList != null && domainList.size() > 0) {
            // Unlike the quota loop above, type 1 domains are not skipped here, so every active
            // domain gets package links and a DepQuotas row.
            for (Domain d : domainList) {
                for (PricePackage pricePackage : depPackages) {
                    if(pricePackage.getDomain() != null){
                        // A package is linked only to the domain it names, and packages without a
                        // domain are never linked. For example, a package whose domain has id 5,
                        // with status 1 and deleted 0, yields one OrgConfigDepPackage row when d
                        // has id 5 and none for the other domains.
                        if (pricePackage.getDomain().getId().equals(d.getId()) && pricePackage.getDeleted() != 1 && pricePackage.getStatus() == 1) {
                            OrgConfigDepPackage depPackage = new OrgConfigDepPackage();
                            depPackage.setDepartment(department);
                            depPackage.setPricePackage(pricePackage);
                            depPackage.setDomain(d);
                            orgConfigDepPackageRepository.save(depPackage);
                        }
                    }
                }
                DepQuotas depQuotas = new DepQuotas();
                // Department storage and registry storage are copied from the organization quota
                // for this domain, or -1 when the row or the value is missing. This method created
                // no row for a type 1 domain, so both stay -1; the rows for the other domains hold
                // -1, so the result is -1 there too.
                OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(organization,d.getId());
                int capacity = -1;
                int harborStorage = -1;
                if (null == orgQuotas) {
                    capacity = -1;
                    harborStorage = -1;
                }else{
                    capacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage().intValue() : -1;
                    harborStorage = orgQuotas.getHarborStorage() != null ? orgQuotas.getHarborStorage().intValue() : -1;
                }
                depQuotas.setStorage(capacity);
                depQuotas.setHarborStorage(harborStorage);
                // Every other limit of the department quota is set to -1, counts as ints and times
                // as doubles.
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
                depQuotasRepository.save(depQuotas);
            }
        }

        //查询所有权限
        List<Permission> defaultPermissions = permissionRepository.findAll();
        // Department permissions are picked from every Permission row: a row is kept when its type
        // is not -1 and its code prefix is one of the allowed codes collected next.
        List<Permission> permissionsSelect = new ArrayList<>();

        List<String> orgPermissionCodes = new ArrayList<>();
        //默认权限码
        orgPermissionCodes.add("consumer");
        // The codes consumer, info and set are always allowed; the organization's own permissions,
        // if any, are added below.
        orgPermissionCodes.add("info");
        orgPermissionCodes.add("set");


        //当前组织下的所有权限码集合
        if (null != organization.getOrganizationPermission()) {
            // An organization permission contributes its code with only the member: prefix
            // removed; for example, member:job becomes job.
            for (Permission p : organization.getOrganizationPermission()) {
                orgPermissionCodes.add(p.getPermission().replace("member:", ""));
            }
        }
        for (Permission p : defaultPermissions) {
            // Worked example: member:job:create loses member: to give job:create, then everything
            // from the first colon on is cut, leaving job. The row is kept if job is an allowed
            // code and its type is not -1. A code with no colon, such as info, is compared whole.
            String pp = p.getPermission().replace("member:", "");
            if(pp.contains(":")){
                pp = pp.substring(0,pp.indexOf(":"));
            }
            if (p.getType() != -1 && orgPermissionCodes.contains(pp)) {
                permissionsSelect.add(p);
            }
        }
        // The department was saved earlier in this transaction, so the list is assigned to that
        // persisted instance rather than saved through a separate call.
        department.setPermissions(permissionsSelect);

        // Runs for every active domain, type 1 included. An ApiException from the registry block
        // is printed and the loop moves on to the storage step; other exceptions from that block
        // are not caught.
        for (Domain d : domainList) {

            try {
                // Each domain id selects its own registry client from FactoryCollection, and the
                // mapping row is looked up per user and domain.
                ProductsApi harborApi = FactoryCollection.harborApi(d.getId());
                HarborUser tHarborUser = harborUserRepository.findTopByUserAndDomain(user, d);
                // A mapping whose registry username differs from the current username is moved.
                // The account under the current name is found or created and added to the user's
                // projects, the old account is deleted, and the mapping is rewritten with the new
                // name and password.
                if (tHarborUser != null && !tHarborUser.getHarborUsername().equals(user.getUsername())) {

                    // usersGet may return several matches, so the loop keeps only an exact
                    // username match, or null if there is none.
                    List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(user.getUsername(), null, null, null);
                    com.lannetra.server.harbor.model.User harborUser = null;

                    for (com.lannetra.server.harbor.model.User u : userList) {
                        if (user.getUsername().equals(u.getUsername())) {
                            harborUser = u;
                            break;
                        }
                    }
                    // Creates the account under the current username, with a random dash-free UUID
                    // as the local part of its e-mail and the plain password passed in.
                    if (harborUser == null) {
                        harborUser = new com.lannetra.server.harbor.model.User();
                        harborUser.username(user.getUsername());
                        harborUser.realname(user.getUsername());
                        harborUser.setRoleName(user.getUsername());
                        harborUser.setEmail(UUID.randomUUID().toString().replaceAll("-", "") + "@mail.example");
                        harborUser.setPassword(password);
                        harborApi.usersPost(harborUser);
                    }
                    // Every undeleted project whose owner id is this user's id gets the account as
                    // a member with role id 1.
                    List<HarborProject> projectList = harborProjectRepository.findByOwnerIdAndDeleted(user.getId(), 0);
                    if (projectList != null && !projectList.isEmpty()) {
                        for (HarborProject project : projectList) {
                            ProjectMember projectMember = new ProjectMember();
                            projectMember.setRoleId(1);
                            UserEntity userEntity = new UserEntity();
                            userEntity.setUserId(harborUser.getUserId());
                            userEntity.setUsername(harborUser.getUsername());
                            projectMember.setMemberUser(userEntity);
                            harborApi.projectsProjectIdMembersPost(project.getProjectId(), projectMember);
                        }
                    }

                    // The old account is located by exact name in the same way and deleted only
                    // when found, so a missing old account is not an error.
                    List<com.lannetra.server.harbor.model.User> userListOld = harborApi.usersGet(tHarborUser.getHarborUsername(), null, null, null);
                    com.lannetra.server.harbor.model.User oldHarborUser = null;

                    for (com.lannetra.server.harbor.model.User u : userListOld) {
                        if (tHarborUser.getHarborUsername().equals(u.getUsername())) {
                            oldHarborUser = u;
                            break;
                        }
                    }
                    if (oldHarborUser != null) {
                        harborApi.usersUserIdDelete(oldHarborUser.getUserId());
                    }
                    // The mapping now holds the current name and the password encrypted with
                    // SecurityUtil.encrypt, while the user row gets a SHA-1 digest in
                    // harborPassword. The user instance was saved earlier in this transaction, so
                    // that assignment lands on the saved entity.
                    tHarborUser.setHarborUsername(user.getUsername());
                    tHarborUser.setHarborPassword(SecurityUtil.encrypt(password));
                    harborUserRepository.saveAndFlush(tHarborUser);
                    //修改用户表镜像仓库登录密码
                    user.setHarborPassword(new Sha1Hash(password).toBase64());

                } else {

                    //查询harbor是否存在用户
                    List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(user.getUsername(), null, null, null);
                    com.lannetra.server.harbor.model.User harborUser = null;

                    // An exact-name match among the search results, together with whether a
                    // mapping exists, decides which of the three cases below applies.
                    for (com.lannetra.server.harbor.model.User u : userList) {
                        if (user.getUsername().equals(u.getUsername())) {
                            harborUser = u;
                            break;
                        }
                    }

                    //如果harbor存在该用户名
                    if (null != harborUser && tHarborUser != null) {
                        //并且和公共harbor的密码不一致，则同步密码
                        String oldPwd = tHarborUser.getHarborPassword();
                        // 兼容之前未加密
                        Base64 base64 = new Base64();
                        // A stored password may be plain or encrypted. If its Base64 decoding is a
                        // multiple of 8 bytes long, it is decrypted, and an empty result keeps the
                        // stored text; a value decoding to 16 bytes is decrypted, while one
                        // decoding to 5 bytes is compared as stored.
                        if(base64.decode(oldPwd.getBytes()).length % 8  == 0 ){
                            oldPwd =  new SecurityUtil().decrypt(tHarborUser.getHarborPassword()).isEmpty() ? tHarborUser.getHarborPassword() : new SecurityUtil().decrypt(tHarborUser.getHarborPassword());
                        }
                        // The registry password is changed only when the new password differs. The
                        // mapping and harborPassword are updated only after usersUserIdPasswordPut
                        // returns, and any exception in this block is printed and not rethrown.
                        if (!password.equals(oldPwd)) {
                            Password hbPassword = new Password();
                            hbPassword.setNewPassword(password);
                            hbPassword.setOldPassword(oldPwd);

                            try {
                                harborApi.usersUserIdPasswordPut(harborUser.getUserId(), hbPassword);
                                tHarborUser.setHarborPassword(SecurityUtil.encrypt(password));
                                harborUserRepository.saveAndFlush(tHarborUser);
                                //修改用户表镜像仓库登录密码
                                user.setHarborPassword(new Sha1Hash(password).toBase64());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (null != harborUser) {
                        // The account already exists on the registry, but this user has no mapping
                        // for the domain, so a mapping with the given password is saved and the
                        // registry account is left untouched.
                        HarborUser huser = new HarborUser();
                        huser.setUser(user);
                        huser.setDomain(d);
                        huser.setHarborUsername(user.getUsername());
                        huser.setHarborPassword(SecurityUtil.encrypt(password));
                        harborUserRepository.save(huser);
                    } else {
                        //生成harbor的用户信息
                        harborUser = new com.lannetra.server.harbor.model.User();
                        // Neither an account nor a mapping exists. The account is created on the
                        // registry first and the mapping saved after it, so if usersPost throws,
                        // no mapping row is written for this domain.
                        harborUser.username(user.getUsername());
                        harborUser.realname(user.getUsername());
                        harborUser.setRoleName(user.getUsername());
                        harborUser.setEmail(UUID.randomUUID().toString().replaceAll("-", "") + "@mail.example");
                        harborUser.setPassword(password);
                        harborApi.usersPost(harborUser);

                        HarborUser huser = new HarborUser();
                        huser.setUser(user);
                        huser.setDomain(d);
                        huser.setHarborUsername(user.getUsername());
                        huser.setHarborPassword(SecurityUtil.encrypt(password));
                        harborUserRepository.save(huser);
                    }
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
            try {
                //创建用户对应的存储空间
                Storage storage = storageRepository.findTopByNameAndDeleted(user.getGuid().replace("-", ""), 0);
                // Storage is created only when no undeleted entry named by the guid exists.
                // createStorage receives the guid twice, a fresh dash-free UUID and the value 5,
                // plus an identity built from the user, the Default department and the current
                // domain.
                if (null == storage) {
                    storageService.createStorage(user.getGuid(), UUID.randomUUID().toString().replace("-", ""), user.getGuid(), 5, ResourceIdentityDto.builder().user(user).department(department).domain(d).build());
                }
            } catch (Exception e) {
                // Storage failures are logged with the stack trace and the loop continues with the
                // next domain.
                logger.error("create user storage error", e);
            }
        }

        // By now harborPassword may hold the digest set in one of the registry branches.
        return user;
    }


    /**
     * Works like createUser, but the level comes from the username, no plaintext password is set,
     * and the user joins the department named admin of the organization named admin when both
     * exist. Any user who registers while that organization is missing gets its own admin
     * department, and a level-2 user also renames its new organization to admin, which later
     * registrations then find.
     */
    @Transactional
    public User createUserJoinDep(String username, String name, String password) {
        Date now = new Date();

        User user = new User();
        // level starts at 0, so the username rule below always runs.
        Integer level = 0;
        //每个组织添加资源、任务和服务套餐
        List<PricePackage> allResources = pricePackageRepository.findByTypeAndStatusAndDeleted(1, 1, 0);
        List<PricePackage> allK8sJobs = pricePackageRepository.findByTypeAndStatusAndDeleted(2, 1, 0);
        List<PricePackage> allServices = pricePackageRepository.findByTypeAndStatusAndDeleted(3, 1, 0);
        List<PricePackage> allAnnotations = pricePackageRepository.findByTypeAndStatusAndDeleted(4, 1, 0);

        //创建组织
        Organization organization = new Organization();
        organization.setSource(1);
        organization.setCreator(username);
        organization.setCreatedAt(now);
        organization.setName(name);
        organization.setGuid(UUID.randomUUID().toString().replace("-", ""));
        organization.setStatus(1);
        organization.setDeleted(0);
        organization.setFree(1);
        organization.setResourcePricePackage(allResources);
        organization.setJobPricePackage(allK8sJobs);
        organization.setModelPricePackage(allServices);
        organization.setAnnotationPackage(allAnnotations);

        organizationRepository.save(organization);

        List<Domain> domainList = domainRepository.findByDeletedAndStatus(0, 1);
        //组织资源配额信息
        if (domainList != null && domainList.size() > 0) {
            for (Domain d : domainList) {
                //跳过类型为1的数据中心
                if(d.getType().intValue() == 1){
                    continue;
                }
                OrganizationQuotas quotas = new OrganizationQuotas();
                quotas.setOrganization(organization);
                quotas.setDeleted(0);
                quotas.setStatus(1);
                quotas.setResourceCount(-1);
                quotas.setJobCount(-1);
                quotas.setModelCount(-1);
                quotas.setStorage(-1);
                quotas.setDomain(d);
                quotas.setHarborStorage(-1);

                organizationQuotasRepository.save(quotas);
            }
        }

        //再次从数据库读取组织
        organization = organizationRepository.findOne(organization.getId());

        //向数据库存入用户信息
        user.setState(1);

        // 按用户名格式确定级别
        if (level == 0) {
            // 以1或2开头的8位数字
            if (username.matches("^[12]{1}\\d{7}$")) {
                // The pattern ^[12]{1}\d{7}$ means eight digits starting with 1 or 2. So 12345678
                // and 20000001 give level 2, while 32345678, 1234567 (seven digits) or abc give
                // level 3.
                level = 2;
            } else {
                level = 3;
            }
        }
        user.setLevel(level);

        //默认添加三级组织配置
        List<OrgConfig> orgConfigsList = new ArrayList<>();

        OrgConfig orgConfig1 = new OrgConfig();
        orgConfig1.setDeleted(0);
        orgConfig1.setOrganization(organization);
        orgConfig1.setLevel(1);
        orgConfig1.setName(messageUtil.getMessage("msg.dep"));
        orgConfigsList.add(orgConfig1);
        orgConfigRepository.save(orgConfig1);


        OrgConfig orgConfig2 = new OrgConfig();
        orgConfig2.setDeleted(0);
        orgConfig2.setOrganization(organization);
        orgConfig2.setLevel(2);
        orgConfig2.setName(messageUtil.getMessage("msg.admin"));
        orgConfigsList.add(orgConfig2);
        orgConfigRepository.save(orgConfig2);


        OrgConfig orgConfig3 = new OrgConfig();
        orgConfig3.setDeleted(0);
        orgConfig3.setOrganization(organization);
        orgConfig3.setLevel(3);
        orgConfig3.setName(messageUtil.getMessage("msg.member"));
        orgConfigsList.add(orgConfig3);
        orgConfigRepository.save(orgConfig3);

        organization.setOrgConfigs(orgConfigsList);

        String defaultName = "admin";
        // Looks up the shared organization named admin; the department search below needs it, and
        // its absence decides the rename.
        Organization defaultOrg = organizationRepository.findTopByNameAndDeleted(defaultName, 0);
        // 默认组织不存在时，由级别为2的用户的组织充当
        if(user.getLevel() == 2 && null == defaultOrg){
            // Only a level-2 user renames its new organization, and only when no undeleted
            // organization named admin exists; the same name is then used for its department
            // below.
            logger.info("创建组织："+defaultName+" ++++++++++++++++++++++++++++++");
            organization.setName(defaultName);
        }



        //用户余额
        Balance balance = balancesRepository.findByOrganizationAndTypeAndStatus(organization, 0, 0);
        // Balances of type 0 and type 1 are ensured exactly as in createUser.
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(organization);
            balance.setStatus(0);
            balance.setType(0);
            balance.setMoney(0.0);
            balancesRepository.save(balance);
        }
        //用户赠送金
        balance = balancesRepository.findByOrganizationAndTypeAndStatus(organization, 1, 0);
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(organization);
            balance.setStatus(0);
            balance.setType(1);
            balance.setMoney(0.0);
            balancesRepository.save(balance);
        }

        user.setDeleted(0);
        user.setUsername(username);
        user.setName(name);
        //SHA-1加密
        user.setPassword(new Sha1Hash(password).toBase64());
        // The password is stored as the same SHA-1 Base64 digest as in createUser, but
        // setPlaintextPassword is not called here.
        user.setGuid(UUID.randomUUID().toString().replace("-", ""));
        user.setCreatedAt(now);
        user.setUpdatedAt(user.getCreatedAt());
        user.setOrganization(organization);

        List<Permission> permissions = new ArrayList<>(1);
        permissions.add(permissionRepository.findOne(1L));
        user.setPermissions(permissions);

        // Same USER_AUDIT rule: true in any letter case gives status 0, anything else or no row
        // gives 1.
        SystemConfig systemConfig = systemConfigRepository.findByConfigName("USER_AUDIT");
        String userAudit = "false";
        if (systemConfig != null) {
            userAudit = systemConfig.getConfigValue();
        }
        if ("true".equalsIgnoreCase(userAudit)) {
            user.setStatus(0);
        } else {
            user.setStatus(1);
        }

        userRepository.save(user);

        AccountUserRegister userRegister = new AccountUserRegister();
        userRegister.setUser(user);
        userRegister.setType(1);
        userRegister.setCreatedAt(now);
        accountUserRegisterRepository.save(userRegister);

        // defaultDep is the department named admin under the level-1 OrgConfig of the admin
        // organization; it stays null when that organization or department is missing.
        OrgConfigDepartment defaultDep = null;
        if (null != defaultOrg) {
            OrgConfig defaultOrgConfig = orgConfigRepository.findByOrganizationAndLevel(defaultOrg, 1);
            defaultDep = orgConfigDepartmentRepository.findTopByNameAndOrgConfigAndDeleted(defaultName, defaultOrgConfig, 0);
        }
        // With no shared department, a new one named admin is built in the user's own
        // organization, like the Default department of createUser. The user joins it with type 1,
        // and it becomes defaultDep, so defaultDep is never null after this if/else.
        if (null == defaultDep) {
            logger.info("新建部门："+defaultName+" ++++++++++++++++++++++++++++++");
            OrgConfigDepartment department = new OrgConfigDepartment();
            department.setGuid(UUID.randomUUID().toString().replace("-", ""));
            department.setName(defaultName);
            OrgConfig orgConfig = orgConfigRepository.findByOrganizationAndLevel(organization,1);
            department.setOrgConfig(orgConfig);
            department.setCreator(user.getUsername());
            department.setCreatedAt(new Date());
            department.setDeleted(0);
            department.setStatus(1);
            department.setCreator(user.getUsername());
            orgConfigDepartmentRepository.save(department);
            defaultDep = department;

            DepUsers depUsers = new DepUsers();
            depUsers.setUser(user);
            depUsers.setDepartment(department);
            depUsers.setType(1);
            depUsers.setCreatedAt(new Date());
            depUsers.setState(1);
            depUsersRepository.save(depUsers);

            // 所有套餐
            List<PricePackage> depPackages = new ArrayList<>();
            // The package merge, department package rows, department quotas and permission filter
            // below repeat createUser's steps for this new department.
            if (null != allResources && !allResources.isEmpty()) {
                depPackages.addAll(allResources);
            }
            if (null != allK8sJobs && !allK8sJobs.isEmpty()) {
                depPackages.addAll(allK8sJobs);
            }
            if (null != allServices && !allServices.isEmpty()) {
                depPackages.addAll(allServices);
            }
            if (null != allAnnotations && !allAnnotations.isEmpty()) {
                depPackages.addAll(allAnnotations);
            }

            //部门套餐关系
            if (domainList != null && domainList.size() > 0) {
                for (Domain d : domainList) {
                    for (PricePackage pricePackage : depPackages) {
                        if(pricePackage.getDomain() != null){
                            if (pricePackage.getDomain().getId().equals(d.getId()) && pricePackage.getDeleted() != 1 && pricePackage.getStatus() == 1) {
                                OrgConfigDepPackage depPackage = new OrgConfigDepPackage();
                                depPackage.setDepartment(department);
                                depPackage.setPricePackage(pricePackage);
                                depPackage.setDomain(d);
                                orgConfigDepPackageRepository.save(depPackage);
                            }
                        }
                    }
                    DepQuotas depQuotas = new DepQuotas();
                    // Copies the storage limits from the organization quota, or -1 if missing, as
                    // in createUser.
                    OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(organization,d.getId());
                    int capacity = -1;
                    int harborStorage = -1;
                    if (null == orgQuotas) {
                        capacity = -1;
                        harborStorage = -1;
                    }else{
                        capacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage().intValue() : -1;
                        harborStorage = orgQuotas.getHarborStorage() != null ? orgQuotas.getHarborStorage().intValue() : -1;
                    }
                    depQuotas.setStorage(capacity);
                    depQuotas.setHarborStorage(harborStorage);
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
                    depQuotasRepository.save(depQuotas);
                }
            }

            //查询所有权限
            List<Permission> defaultPermissions = permissionRepository.findAll();
            List<Permission> permissionsSelect = new ArrayList<>();

            List<String> orgPermissionCodes = new ArrayList<>();
            //默认权限码
            orgPermissionCodes.add("consumer");
            orgPermissionCodes.add("info");
            orgPermissionCodes.add("set");


            //当前组织下的所有权限码集合
            if (null != organization.getOrganizationPermission()) {
                for (Permission p : organization.getOrganizationPermission()) {
                    orgPermissionCodes.add(p.getPermission().replace("member:", ""));
                }
            }
            // Same prefix rule as in createUser: member:x:y is reduced to x before the
            // allowed-code check.
            for (Permission p : defaultPermissions) {
                String pp = p.getPermission().replace("member:", "");
                if(pp.contains(":")){
                    pp = pp.substring(0,pp.indexOf(":"));
                }
                if (p.getType() != -1 && orgPermissionCodes.contains(pp)) {
                    permissionsSelect.add(p);
                }
            }
            department.setPermissions(permissionsSelect);

        }else if(null != defaultDep){
            logger.info("加入部门 ++++++++++++++++++++++++++++++");
            DepUsers depUsers = new DepUsers();
            depUsers.setUser(user);
            depUsers.setDepartment(defaultDep);
            depUsers.setType(3);
            depUsers.setCreatedAt(now);
            depUsers.setState(1);
            depUsersRepository.save(depUsers);

        }

        // Ensures one DepUserQuotas row per active domain for the user in defaultDep. When none
        // exists, a new row is made with only domain, department and user set, and saveAndFlush
        // writes it at once.
        if (domainList != null && domainList.size() > 0) {
            //添加用户部门配额信息
            for (Domain d : domainList) {
                DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user, defaultDep, d);
                if (null == userQuotas) {
                    userQuotas = new DepUserQuotas();
                    userQuotas.setDomain(d);
                    userQuotas.setDepartment(defaultDep);
                    userQuotas.setUser(user);
                }
                userQuotas = depUserQuotasRepository.saveAndFlush(userQuotas);
            }
        }

        // Runs the same lookup again; the rows flushed by the loop above are now found, so this
        // pass saves them again without adding new ones.
        if (domainList != null && domainList.size() > 0) {
            //添加用户部门配额信息
            for (Domain d : domainList) {
                DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user, defaultDep, d);
                if (null == userQuotas) {
                    userQuotas = new DepUserQuotas();
                    userQuotas.setDomain(d);
                    userQuotas.setDepartment(defaultDep);
                    userQuotas.setUser(user);
                }

                userQuotas = depUserQuotasRepository.saveAndFlush(userQuotas);
            }
        }

        // Registry setup per domain matches createUser: move a mapping under an older name, sync a
        // changed password, add a missing mapping, or create both the account and the mapping.
        for (Domain d : domainList) {
            try {
                ProductsApi harborApi = FactoryCollection.harborApi(d.getId());
                HarborUser tHarborUser = harborUserRepository.findTopByUserAndDomain(user, d);
                // For a mapping under an older name, the account under the current name is found
                // or created, joined to owned projects, and the old account is deleted.
                if (tHarborUser != null && !tHarborUser.getHarborUsername().equals(user.getUsername())) {

                    List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(user.getUsername(), null, null, null);
                    com.lannetra.server.harbor.model.User harborUser = null;

                    for (com.lannetra.server.harbor.model.User u : userList) {
                        if (user.getUsername().equals(u.getUsername())) {
                            harborUser = u;
                            break;
                        }
                    }
                    if (harborUser == null) {
                        harborUser = new com.lannetra.server.harbor.model.User();
                        harborUser.username(user.getUsername());
                        harborUser.realname(user.getUsername());
                        harborUser.setRoleName(user.getUsername());
                        harborUser.setEmail(UUID.randomUUID().toString().replaceAll("-", "") + "@mail.example");
                        harborUser.setPassword(password);
                        harborApi.usersPost(harborUser);
                    }
                    List<HarborProject> projectList = harborProjectRepository.findByOwnerIdAndDeleted(user.getId(), 0);
                    if (projectList != null && !projectList.isEmpty()) {
                        for (HarborProject project : projectList) {
                            ProjectMember projectMember = new ProjectMember();
                            projectMember.setRoleId(1);
                            UserEntity userEntity = new UserEntity();
                            userEntity.setUserId(harborUser.getUserId());
                            userEntity.setUsername(harborUser.getUsername());
                            projectMember.setMemberUser(userEntity);
                            harborApi.projectsProjectIdMembersPost(project.getProjectId(), projectMember);
                        }
                    }

                    List<com.lannetra.server.harbor.model.User> userListOld = harborApi.usersGet(tHarborUser.getHarborUsername(), null, null, null);
                    com.lannetra.server.harbor.model.User oldHarborUser = null;

                    for (com.lannetra.server.harbor.model.User u : userListOld) {
                        if (tHarborUser.getHarborUsername().equals(u.getUsername())) {
                            oldHarborUser = u;
                            break;
                        }
                    }
                    if (oldHarborUser != null) {
                        harborApi.usersUserIdDelete(oldHarborUser.getUserId());
                    }
                    tHarborUser.setHarborUsername(user.getUsername());
                    tHarborUser.setHarborPassword(SecurityUtil.encrypt(password));
                    harborUserRepository.saveAndFlush(tHarborUser);
                    //修改用户表镜像仓库登录密码
                    user.setHarborPassword(new Sha1Hash(password).toBase64());

                } else {

                    //查询harbor是否存在用户
                    List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(user.getUsername(), null, null, null);
                    com.lannetra.server.harbor.model.User harborUser = null;

                    for (com.lannetra.server.harbor.model.User u : userList) {
                        if (user.getUsername().equals(u.getUsername())) {
                            harborUser = u;
                            break;
                        }
                    }

                    //如果harbor存在该用户名
                    if (null != harborUser && tHarborUser != null) {
                        //并且和公共harbor的密码不一致，则同步密码
                        String oldPwd = tHarborUser.getHarborPassword();
                        // 兼容之前未加密
                        Base64 base64 = new Base64();
                        // Same stored-password check as in createUser: a value whose Base64
                        // decoding is a multiple of 8 bytes long is decrypted, and an empty
                        // decryption keeps the stored text.
                        if(base64.decode(oldPwd.getBytes()).length % 8  == 0 ){
                            oldPwd =  new SecurityUtil().decrypt(tHarborUser.getHarborPassword()).isEmpty() ? tHarborUser.getHarborPassword() : new SecurityUtil().decrypt(tHarborUser.getHarborPassword());
                        }
                        if (!password.equals(oldPwd)) {
                            Password hbPassword = new Password();
                            hbPassword.setNewPassword(password);
                            hbPassword.setOldPassword(oldPwd);

                            try {
                                harborApi.usersUserIdPasswordPut(harborUser.getUserId(), hbPassword);
                                tHarborUser.setHarborPassword(SecurityUtil.encrypt(password));
                                harborUserRepository.saveAndFlush(tHarborUser);
                                //修改用户表镜像仓库登录密码
                                user.setHarborPassword(new Sha1Hash(password).toBase64());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (null != harborUser) {
                        HarborUser huser = new HarborUser();
                        huser.setUser(user);
                        huser.setDomain(d);
                        huser.setHarborUsername(user.getUsername());
                        huser.setHarborPassword(SecurityUtil.encrypt(password));
                        harborUserRepository.save(huser);
                    } else {
                        //生成harbor的用户信息
                        harborUser = new com.lannetra.server.harbor.model.User();
                        harborUser.username(user.getUsername());
                        harborUser.realname(user.getUsername());
                        harborUser.setRoleName(user.getUsername());
                        harborUser.setEmail(UUID.randomUUID().toString().replaceAll("-", "") + "@mail.example");
                        harborUser.setPassword(password);
                        harborApi.usersPost(harborUser);

                        HarborUser huser = new HarborUser();
                        huser.setUser(user);
                        huser.setDomain(d);
                        huser.setHarborUsername(user.getUsername());
                        huser.setHarborPassword(SecurityUtil.encrypt(password));
                        harborUserRepository.save(huser);
                    }
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
            try {
                // Both branches above leave defaultDep set, so storage is attempted on each domain
                // with that department in the identity.
                if(null != defaultDep){
                    //创建用户对应的存储空间
                    Storage storage = storageRepository.findTopByNameAndDeleted(user.getGuid().replace("-", ""), 0);
                    if (null == storage) {
                        storageService.createStorage(user.getGuid(), UUID.randomUUID().toString().replace("-", ""), user.getGuid(), 5, ResourceIdentityDto.builder().user(user).department(defaultDep).domain(d).build());
                    }
                }
            } catch (Exception e) {
                // Logged and skipped, so that the next domain is still processed.
                logger.error("create user storage error",e);
            }
        }

        return user;
    }

}
