/*
 * Serves the team (department) part of the platform as REST endpoints, plus four plain methods
 * that stop running work once a team's time limits are used up. Most endpoints take the caller's
 * id, active team and resource domain from ShiroUtils, check team rights through isDepPermission
 * or getDepUserLevel, and then read or change entities through the injected repositories. Every
 * public endpoint is @Transactional, so changes to loaded entities are written at commit even
 * without an explicit save. In the quota fields -1 stands for an unset limit, and a missing value
 * is mostly read as -1. The allocation endpoints share one pattern: they measure what the team
 * already uses ("build"), subtract what other teams have already been given, and then check the
 * requested limits against both.
 */
package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AccountInviteRepository;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.AccountUserRegisterRepository;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepPermissionRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.JobParamsRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepPackageRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrgConfigRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.model.request.SearchRequest;
import com.lannetra.server.model.response.AccountUserModel;
import com.lannetra.server.model.response.DepJoinResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.service.AccountService;
import com.lannetra.server.service.NoticeUserService;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.criteria.Predicate;
import javax.validation.Valid;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import com.lannetra.server.common.RandomUtil;
import com.lannetra.server.entity.AccountInvite;
import com.lannetra.server.entity.AccountUserRegister;
import com.lannetra.server.model.request.CreateDepRoleRequest;
import com.lannetra.server.model.request.InviteMemberRequest;
import com.lannetra.server.model.request.JoinDepRequest;
import com.lannetra.server.model.response.DepMemberModel;
import com.lannetra.server.model.response.DepartmentModel;
import com.lannetra.server.model.response.InviteInfoResponse;
import com.lannetra.server.model.response.InviteResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.StateResponse;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import org.apache.shiro.crypto.hash.Sha1Hash;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepPackage;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.model.request.CreateDepRequest;
import com.lannetra.server.model.request.MemberChangeRequest;
import com.lannetra.server.model.request.RoleSelectRequest;
import com.lannetra.server.model.request.SearchDepRequest;
import com.lannetra.server.model.response.DepUserQuotasModel;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.model.response.DepResourceCountModel;
import com.lannetra.server.model.response.ListResourceResultResponse;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import lombok.AllArgsConstructor;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.entity.BaseEntity;
import com.lannetra.server.entity.DepPermission;
import com.lannetra.server.model.request.AllotDepPermissionRequest;
import com.lannetra.server.model.request.DepBaseRequest;
import com.lannetra.server.model.request.DepResourceInfoRequest;
import com.lannetra.server.model.response.JobModel;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.PermissionModel;
import com.lannetra.server.model.response.ResourceModel;
import java.util.Comparator;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import com.lannetra.server.entity.Price;
import com.lannetra.server.model.request.DepAllocationRequest;
import java.util.HashMap;
import java.util.Map;
import com.alibaba.fastjson.JSON;
import com.lannetra.server.model.request.DepAllocationQuotaRequest;
import com.lannetra.server.model.request.DepAllocationCountRequest;
import com.lannetra.server.model.request.DepAllocationTimeRequest;
import com.lannetra.server.model.request.DepAllocationUserStorageRequest;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.model.request.DomainDepRequest;
import com.lannetra.server.model.response.DepAllocationResponse;
import com.lannetra.server.model.response.PackageModel;
import java.util.stream.Collectors;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.model.request.DateRequest;
import com.lannetra.server.model.request.OrgInfoRequest;
import com.lannetra.server.model.response.DepInfoResponse;
import com.lannetra.server.model.response.ListPaymentResultResponse;
import com.lannetra.server.model.response.OrgInfoResponse;
import com.lannetra.server.model.response.OverviewPaymentModel;
import java.util.Calendar;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;
import com.lannetra.server.model.response.DepOverviewAllocationModel;
import com.lannetra.server.model.response.DepOverviewQuotasModel;
import com.lannetra.server.model.response.DepOverviewResponse;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceService;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceServiceList;
import com.lannetra.server.model.request.DepStorageInfoRequest;
import com.lannetra.server.model.response.StorageUsageModel;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.quartz.TriggerKey;
import com.lannetra.server.entity.ReferTrialDuration;
import java.beans.ConstructorProperties;

@Api(tags = "团队相关")
@RestController
public class DepartmentController {

    /**
     * Each final field below is set only by the constructor at the end of the class, which Spring
     * calls with the matching beans.
     */
    final UserRepository userRepository;

    final AccountInviteRepository accountInviteRepository;

    final AccountUserRegisterRepository accountUserRegisterRepository;

    final DepUsersRepository depUsersRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final OrgConfigRepository orgConfigRepository;

    final ResourceRepository resourceRepository;

    final JobRepository jobRepository;

    final ServiceRepository serviceRepository;

    final StorageRepository storageRepository;

    final MaterialsRepository materialsRepository;

    final PaymentRepository paymentRepository;

    final PermissionRepository permissionRepository;

    final DepPermissionRepository depPermissionRepository;

    final OrgConfigDepPackageRepository orgConfigDepPackageRepository;

    final PricePackageRepository pricePackageRepository;

    /**
     * Sends the in-site notices and emails for invites, members joining, leaving or being removed;
     * resetInvite(JoinDepRequest), inviteMember and deleteRole use it.
     */
    final NoticeUserService noticeUserService;

    final AccountNoticePushRepository accountNoticePushRepository;

    final OrganizationRepository organizationRepository;

    final HarborProjectRepository harborProjectRepository;

    final BalancesRepository balancesRepository;

    final AnnotationRepository annotationRepository;

    final OrganizationQuotasRepository organizationQuotasRepository;

    final DomainRepository domainRepository;

    final DepQuotasRepository depQuotasRepository;

    final ReferDurationRepository referDurationRepository;

    final JobVersionRepository jobVersionRepository;

    final JobParamsRepository jobParamsRepository;

    final ModelRepository modelRepository;

    final ModelVersionRepository modelVersionRepository;

    /**
     * Quartz scheduler; only modelSchedule uses it, to remove a service's trigger when that
     * service is stopped.
     */
    final Scheduler scheduler;

    final PriceRepository priceRepository;

    final DepUserQuotasRepository depUserQuotasRepository;
    /**
     * A second OrganizationQuotasRepository reference under another name; membersGet reads
     * organization quotas through this field, while the other methods use
     * organizationQuotasRepository.
     */
    final OrganizationQuotasRepository quotasRepository;

    final OperationLogRepository operationLogRepository;

    /**
     * Resolves messages with an explicit null locale; the schedule methods use it for the status
     * text written on stopped items.
     */
    final MessageSource messageSource;

    final ExperimentRepository experimentRepository;

    final ReferTrialDurationRepository referTrialDurationRepository;

    final AccountService accountService;

    /**
     * Resolves localized texts for response messages; nearly every early return takes its message
     * from here by key.
     */
    final MessageUtil messageUtil;

    /**
     * Reads a storage volume's used size through a K8sFactory; only overviewStorage calls it.
     */
    final StorageServiceFactory storageServiceFactory;

    /**
     * Mobile number pattern: "1" followed by exactly ten digits, eleven digits in all, so
     * "13800000000" matches and "2380000000" does not; createRole writes the same pattern as a
     * literal.
     */
    private static final String TEL_REGEX = "^1\\d{10}$";
    /**
     * Usernames of 1 to 20 characters: letters, digits and underscores, not starting with an
     * underscore, and the lookbehind also rejects a trailing underscore; "a_b" passes, "_ab" and
     * "ab_" fail.
     */
    private static final String USERNAME_REGEX = "^[a-zA-Z0-9][a-zA-Z0-9_]{0,19}(?<!_)$";
    /**
     * Same text as the Deployment name that resourceSchedule scales to zero; resourceSchedule
     * passes the literal directly.
     */
    private static final String DEPLOY_NAME = "deploy-resource";
    /**
     * Same text as the worker Deployment name that resourceSchedule also scales down for resources
     * with more than one replica.
     */
    private static final String DEPLOY_WORKER = "deploy-worker";
    /**
     * Same text as the object name that automlSchedule passes when it deletes an experiment.
     */
    private static final String EXPERIMENT = "exp";

    /**
     * Used only by the schedule methods, which log Kubernetes and scheduler errors and keep going
     * instead of throwing.
     */
    private static final Logger logger = LoggerFactory.getLogger(DepartmentController.class);

    /**
     * Makes a team the caller's active team. It rejects deleted or frozen teams, ensures the user
     * holds permission 1, gives the team default permissions if it has none, builds a permission
     * list for every live team the user belongs to, copies the team labels and the organization
     * balance into the response, and only then stores the team id in the session. A caller who is
     * not a member of the team gets a response with no code and no message, and the session team
     * stays unchanged.
     */
    @ApiOperation("进入团队")
    @Transactional
    @RequestMapping(value = "/api/account/dep/choose/{id}", method = RequestMethod.GET)
    public DepJoinResponse chooseDep(@ApiParam("团队id") @PathVariable("id") Long id) {
        DepJoinResponse res = new DepJoinResponse();
        Long userId = ShiroUtils.getUserId();
        // Without a session user nothing else can be looked up, so the method returns SC_MSG right
        // away.
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(id);
        // Deleted 1 marks a removed team; an unknown id gives null and takes the same branch.
        if (department == null || department.getDeleted() == 1) {
            res.setMessage(messageUtil.getMessage("msg.account.group.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Status 0 marks a frozen team; a null status counts as active, here and in every later
        // status check in this class.
        if (department.getStatus() != null && department.getStatus() == 0) {
            res.setMessage(messageUtil.getMessage("msg.account.group.forbidden"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Checks membership through the user's departments collection, so the team must be among
        // the user's teams before anything is changed or returned.
        if (!user.getDepartments().contains(department)) {
            return res;
        }
        List<Permission> userPermissions = user.getPermissions();

        // Permission id 1 is added when the user lacks it. The list is copied first, so a new list
        // is set on the entity instead of changing the loaded one, and the transaction writes the
        // change at commit.
        if (CollectionUtils.isEmpty(userPermissions) || !userPermissions.stream().anyMatch(p -> p.getId() == 1l)) {
            userPermissions = userPermissions == null ? new ArrayList<>(1) : new ArrayList<>(userPermissions);
            userPermissions.add(permissionRepository.findOne(1l));
            user.setPermissions(userPermissions);
        }

        // Permissions with state 1 are the defaults; a team with no permissions receives all of
        // them, and this change to the managed team also persists.
        List<Permission> defaultPermissions = permissionRepository.findByState(1);

        if (CollectionUtils.isEmpty(department.getPermissions())) {
            department.setPermissions(defaultPermissions);
        }

        // The permission array covers every membership of the user, not only the chosen team, so
        // the client receives the rights for all of its teams in one reply.
        List<DepUsers> dus = depUsersRepository.findByUser(user);
        JSONArray depPermissions = new JSONArray();
        Integer level = null;
        if (dus != null && dus.size() > 0) {
            for (DepUsers d : dus) {
                OrgConfigDepartment dep = d.getDepartment();
                // A null membership type is read as 3; the value decides which branch below builds
                // the permission strings for this team.
                level = d.getType() == null ? 3 : d.getType();
                // Skips deleted or frozen teams, frozen memberships (state -1) and teams whose org
                // config level is not 1, the same filters that userDepGet uses to hide teams.
                if (dep.getDeleted() == 1 || dep.getStatus() != null && dep.getStatus() == 0 || d.getState() != null && d.getState() == -1 || dep.getOrgConfig().getLevel() != 1)
                    continue;
                List<String> pList = new ArrayList<>();
                // Only permissions of type 0, 1 or 2 count; the returned strings act as an
                // allow-list that every branch below checks before adding a permission.
                Integer[] type = {0, 1, 2};
                List<String> permissionByTypeIn = permissionRepository.findPermissionByTypeIn(type);
                List<Permission> permissions = dep.getPermissions();
                // Type 1 takes every permission in the table instead of the team's own set.
                // Non-"member:" strings pass unchanged, and "member:storage:" strings are added
                // without the prefix, so "member:storage:X" becomes "storage:X".
                if (level == 1) {
                    permissions = permissionRepository.findAll();
                    for (Permission p : permissions) {
                        if (!p.getPermission().startsWith("member:") && permissionByTypeIn.contains(p.getPermission())) {
                            pList.add(p.getPermission());
                        }
                        if (p.getPermission().startsWith("member:storage:") && permissionByTypeIn.contains(p.getPermission())) {
                            pList.add(p.getPermission().replace("member:", ""));
                        }

                    }
                } else if (level == 2) {
                    for (Permission p : permissions) {
                        if (!p.getPermission().startsWith("member:") && permissionByTypeIn.contains(p.getPermission())) {
                            pList.add(p.getPermission());
                        }
                        if (p.getPermission().startsWith("member:storage:") && permissionByTypeIn.contains(p.getPermission())) {
                            pList.add(p.getPermission().replace("member:", ""));
                        }
                    }

                } else {
                    for (Permission p : permissions) {
                        if (p.getPermission().startsWith("member:") && permissionByTypeIn.contains(p.getPermission())) {
                            pList.add(p.getPermission());
                        }
                    }
                }
                // Each team becomes one JSON object with its id, the caller's type in that team
                // and the permission strings collected above.
                JSONObject dp = new JSONObject();
                dp.put("depId", dep.getId());
                dp.put("level", level);
                dp.put("permissions", pList);
                depPermissions.add(dp);

            }
        }
        res.setDepPermissions(depPermissions);

        res.setId(department.getId());
        res.setDepName(department.getName());
        res.setDescription(department.getDescription());
        // The caller's membership in the chosen team gives the reported level; the check above has
        // already made sure this membership exists.
        DepUsers departmentUser = depUsersRepository.findByUserAndDepartment(user, department);
        res.setLevel(departmentUser.getType());
        Organization organization = department.getOrgConfig().getOrganization();
        List<OrgConfig> orgConfigs = organization.getOrgConfigs();
        // The names of the org configs at levels 1, 2 and 3 fill the department, departmentManager
        // and departmentMember labels; any other level is ignored.
        for (OrgConfig configs : orgConfigs) {
            switch (configs.getLevel()) {
                case 1:
                    res.setDepartment(configs.getName());
                    break;
                case 2:
                    res.setDepartmentManager(configs.getName());
                    break;
                case 3:
                    res.setDepartmentMember(configs.getName());
                    break;
                default:
                    break;
            }
        }
        res.setFree(organization.getFree());

        // Adds up every status-0 balance of the team's organization. Formatting with "0.0000" and
        // parsing the text again rounds the sum to four decimals, so 12.345678 becomes 12.3457.
        List<Balance> balanceList = balancesRepository.findByOrganizationAndStatus(organization, 0);
        Double money = 0d;
        for (Balance b : balanceList) {
            money += b.getMoney();
        }

        DecimalFormat df = new DecimalFormat("0.0000");
        money = Double.valueOf(df.format(money));
        res.setBalance(money);
        res.setOrgStatus(organization.getStatus());

        // The session changes only after every check has passed, so an early return leaves the
        // current team as it was.
        ShiroUtils.updateUserContext(id, null);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Looks up active accounts across the whole platform by name or username so they can be added
     * to a team. Exact matches come first, then partial matches, without repeats. Each hit is
     * marked as invited when the caller has a pending invite for it in the given team, and it
     * carries its level when it is already a member. An empty search returns SC_OK with no list.
     */
    @ApiOperation("全平台搜索成员")
    @Transactional
    @RequestMapping(value = "/api/account/user/all", method = RequestMethod.POST)
    public ListResultResponse<AccountUserModel> getAllGroups(@Valid @RequestBody SearchRequest dto) {
        ListResultResponse<AccountUserModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        // The team comes from the request body; it is used only to tell whether each hit is
        // already a member.
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(dto.getDepId());
        List<AccountUserModel> userResponseDtos = new ArrayList<>();
        if (dto.getSearch() != null && !dto.getSearch().isEmpty()) {
            // exact match on name or username among active, non-deleted users
            Specification<User> specification = (root, query, cb) -> {
                // Exact search: the trimmed term must equal name or username, and deleted 0, state
                // 1 and status 1 keep only live accounts. The specification sets the where clause
                // on the query itself and returns null, so Spring Data adds no predicate of its
                // own.
                List<Predicate> lstPredicates = new ArrayList<Predicate>();
                lstPredicates.add(cb.or(cb.equal(root.get("name"), dto.getSearch().trim()), cb.equal(root.get("username"), dto.getSearch().trim())));
                lstPredicates.add(cb.equal(root.get("deleted"), 0));
                lstPredicates.add(cb.equal(root.get("state"), 1));
                lstPredicates.add(cb.equal(root.get("status"), 1));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            };
            List<User> users = userRepository.findAll(specification);

            // partial match, appended after the exact matches
            Specification<User> spec = (root, query, cb) -> {
                // Partial search: the trimmed term is wrapped in % for LIKE on name and username,
                // and the same three state filters apply; a % or _ typed by the user acts as a
                // wildcard in the pattern.
                List<Predicate> lstPredicates = new ArrayList<Predicate>();
                List<Predicate> predicateList = new ArrayList<Predicate>();
                if (!StringUtils.isEmpty(dto.getSearch())) {
                    predicateList.add(cb.like(root.get("name"), "%" + dto.getSearch().trim() + "%"));
                    predicateList.add(cb.like(root.get("username"), "%" + dto.getSearch().trim() + "%"));
                    Predicate[] p = new Predicate[predicateList.size()];
                    lstPredicates.add(cb.or(predicateList.toArray(p)));
                }
                lstPredicates.add(cb.equal(root.get("deleted"), 0));
                lstPredicates.add(cb.equal(root.get("state"), 1));
                lstPredicates.add(cb.equal(root.get("status"), 1));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            };

            List<User> userList = userRepository.findAll(spec);
            // Partial hits are added after the exact ones; List.contains, which relies on
            // User.equals, skips users the exact search already returned, so exact matches keep
            // the first places.
            if (userList != null) {
                for (User u : userList) {
                    if (users.contains(u)) {
                        continue;
                    }
                    users.add(u);
                }
            }
            if (users != null && users.size() > 0) {
                for (User u : users) {
                    AccountUserModel ur = new AccountUserModel();
                    ur.setId(u.getId());
                    ur.setUsername(u.getUsername());
                    // A user without a display name is shown by username, the same fallback the
                    // other list endpoints in this class use.
                    ur.setName(u.getName() == null ? u.getUsername() : u.getName());
                    ur.setState(u.getState());
                    // Any pending-invite notice from the caller to this user for this team sets
                    // statue to 1; otherwise it is 0.
                    List<AccountNoticePush> accountNoticePushes = accountNoticePushRepository.idInvited(u.getId(), dto.getDepId(), user.getUsername());
                    if (accountNoticePushes != null && accountNoticePushes.size() > 0) {
                        ur.setStatue(1);//邀请未通过
                    } else {
                        ur.setStatue(0);
                    }

                    // Indep and level are set only for users who already have a membership in the
                    // team; for everyone else these fields keep the model defaults.
                    DepUsers depUsers = depUsersRepository.findByUserAndDepartment(u, dep);
                    if (depUsers != null) {
                        ur.setIndep(1);
                        ur.setLevel(depUsers.getType());
                    }
                    userResponseDtos.add(ur);
                }
            }
            // No paging is done, so size is just the length of the returned list.
            res.setSize((long) userResponseDtos.size());
            res.setList(userResponseDtos);
            res.setCode(Constants.SC_OK);
            return res;
        } else {
            res.setCode(Constants.SC_OK);
            return res;
        }
    }

    /**
     * Creates a new account directly inside a team. It checks, in order: the "consumer:create"
     * right on the team, the required fields, the username format, a name of at most 20
     * characters, that the username matches no existing phone, email or username, and that a
     * well-formed phone is not taken. It then saves the user, a registration record, a personal
     * organization with two empty balances, and a plain active membership.
     */
    @ApiOperation("手动添加成员")
    @Transactional
    @RequestMapping(value = "/api/dep/member/create", method = RequestMethod.POST)
    public ResultResponse createRole(@Valid @RequestBody CreateDepRoleRequest dto, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(dto.getDepId());
        // isDepPermission asks Shiro whether the caller has "consumer:create:<depId>".
        Boolean permission = isDepPermission("consumer:create", dto.getDepId());
        if (!permission) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        if (StringUtils.isEmpty(dto.getUsername())) {
            res.setMessage(messageUtil.getMessage("msg.user.username.empty"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        if (StringUtils.isEmpty(dto.getName())) {
            res.setMessage(messageUtil.getMessage("msg.account.name.empty"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        if (StringUtils.isEmpty(dto.getPassword())) {
            res.setMessage(messageUtil.getMessage("msg.account.role.password.empty"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        String username = dto.getUsername().trim();
        // The trimmed username must fit the USERNAME_REGEX rule: 1 to 20 characters and no
        // underscore at either end.
        if (!username.matches("^[a-zA-Z0-9][a-zA-Z0-9_]{0,19}(?<!_)$")) {
            res.setMessage(messageUtil.getMessage("msg.user.username.not.match"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Measured after trimming, so a name of 21 characters with surrounding spaces still fails
        // only if 21 characters remain.
        if (dto.getName().trim().length() > 20) {
            res.setMessage(messageUtil.getMessage("msg.user.name.not.match"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // The raw username from the request is checked against the phone, email and username
        // columns, so the new username cannot equal any of them on another account.
        User newUser = userRepository.findByPhone(dto.getUsername());
        if (newUser != null) {
            res.setMessage(messageUtil.getMessage("msg.user.username.not.available"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        newUser = userRepository.findByEmail(dto.getUsername());
        if (newUser != null) {
            res.setMessage(messageUtil.getMessage("msg.user.username.not.available"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        newUser = userRepository.findByUsername(dto.getUsername());
        if (newUser != null) {
            res.setMessage(messageUtil.getMessage("msg.user.username.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        if (dto.getPassword() == null) {
            res.setMessage(messageUtil.getMessage("msg.password.is.not.correct"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        String phone = dto.getPhone();
        User user = null;
        // A phone is checked for duplicates only when it matches the 11-digit pattern; a phone in
        // any other form is stored without this check.
        if (phone != null && !phone.isEmpty()) {
            if (phone.matches("^1\\d{10}$")) {
                user = userRepository.findByPhone(phone);
            }
        }
        if (user != null) {
            res.setMessage(messageUtil.getMessage("msg.user.phone.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Date now = new Date();

        newUser = new User();
        // A random UUID with its dashes removed gives a 32-character hex GUID.
        newUser.setGuid(UUID.randomUUID().toString().replace("-", ""));
        newUser.setDeleted(0);
        newUser.setUsername(username);
        newUser.setName(dto.getName().trim());
        // The password is stored as the Base64 text of Shiro's Sha1Hash of the given password, so
        // any code that checks the password later must hash it the same way.
        newUser.setPassword(new Sha1Hash(dto.getPassword()).toBase64());
        newUser.setPhone(dto.getPhone());
        // Status 1, state 1 and deleted 0 are the values the platform search above requires, so
        // the new account can be found right away; level 3 is set on the user itself.
        newUser.setStatus(1);
        newUser.setState(1);
        newUser.setCreatedAt(now);
        newUser.setLevel(3);
        userRepository.save(newUser);

        // Registration type 3 ties the account to the team it was created in.
        AccountUserRegister userRegister = new AccountUserRegister();
        userRegister.setUser(newUser);
        userRegister.setDep(dep);
        userRegister.setType(3);
        userRegister.setCreatedAt(now);
        accountUserRegisterRepository.save(userRegister);

        // accountService.createOrg gives the new user its own organization; here its source
        // becomes 3 and its status 0, the status that createGroup rejects and userDepGet skips.
        Organization org = accountService.createOrg(newUser);
        org.setSource(3);
        org.setStatus(0);

        // Makes sure balance rows of types 0 and 1 with status 0 exist at zero money. Each is
        // looked up first, so rows already made by createOrg are not duplicated.
        Balance balance = balancesRepository.findByOrganizationAndTypeAndStatus(org, 0, 0);
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(org);
            balance.setStatus(0);
            balance.setType(0);
            balance.setMoney((double) 0);
            balancesRepository.save(balance);
        }
        balance = balancesRepository.findByOrganizationAndTypeAndStatus(org, 1, 0);
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(org);
            balance.setStatus(0);
            balance.setType(1);
            balance.setMoney((double) 0);
            balancesRepository.save(balance);
        }

        // The membership is type 3 and state 1, a plain active member, and it is dated with the
        // same moment as the account.
        DepUsers depUsers = new DepUsers();
        depUsers.setUser(newUser);
        depUsers.setDepartment(dep);
        depUsers.setState(1);
        depUsers.setType(3);
        depUsers.setCreatedAt(now);
        depUsersRepository.save(depUsers);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Returns the caller's invite code for a team. On the first call it creates a random
     * 12-character code and stores it; later calls return the stored code until resetInvite
     * replaces it.
     */
    @ApiOperation("获取邀请链接")
    @Transactional
    @RequestMapping(value = "/api/invite/code/{id}", method = RequestMethod.GET)
    public InviteResponse inviteGet(@ApiParam("团队id") @PathVariable("id") Long id) {
        InviteResponse res = new InviteResponse();

        User user = userRepository.findOne(ShiroUtils.getUserId());

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(id);
        // One invite row per pair of team and inviting user; if there are several, findTop returns
        // just one of them.
        AccountInvite accountInvite = accountInviteRepository.findTopByOrgConfigDepartmentAndUser(dep, user);
        String inviteCode;
        if (accountInvite == null) {
            accountInvite = new AccountInvite();
            accountInvite.setOrgConfigDepartment(dep);
            accountInvite.setUser(user);
            accountInvite.setCreatedAt(new Date());
            inviteCode = RandomUtil.random(12);
            accountInvite.setInviteCode(inviteCode);
            accountInviteRepository.save(accountInvite);
        } else {
            inviteCode = accountInvite.getInviteCode();
        }
        res.setInviteCode(inviteCode);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Replaces the caller's invite code for a team with a new random 12-character one and creates
     * the row if it is missing. After the save, the old code no longer resolves through
     * findTopByInviteCode.
     */
    @ApiOperation("重置邀请链接")
    @Transactional
    @RequestMapping(value = "/api/invite/code/reset/{id}", method = RequestMethod.PUT)
    public InviteResponse resetInvite(@ApiParam("团队id") @PathVariable("id") Long id) {
        InviteResponse res = new InviteResponse();

        User user = userRepository.findOne(ShiroUtils.getUserId());

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(id);
        AccountInvite accountInvite = accountInviteRepository.findTopByOrgConfigDepartmentAndUser(dep, user);

        if (accountInvite == null) {
            accountInvite = new AccountInvite();
            accountInvite.setOrgConfigDepartment(dep);
            accountInvite.setUser(user);
            accountInvite.setCreatedAt(new Date());
        }

        String inviteCode = RandomUtil.random(12);
        accountInvite.setInviteCode(inviteCode);
        accountInvite.setUpdatedAt(new Date());
        accountInviteRepository.save(accountInvite);

        res.setInviteCode(inviteCode);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Public lookup of an invite code under /api/anon. For a known code it returns the inviter's
     * username and name, the team name and the organization's level-1 label. An unknown code still
     * ends with SC_OK and empty fields; only an invite without a team returns SC_ERROR.
     */
    @ApiOperation(value = "获取邀请信息", notes = "v3.3修改，返回新增参数department")
    @Transactional
    @RequestMapping(value = "/api/anon/invite/code/info/{code}", method = RequestMethod.GET)
    public InviteInfoResponse inviteInfo(@ApiParam("邀请码") @PathVariable("code") String code) {
        InviteInfoResponse res = new InviteInfoResponse();
        res.setCode(Constants.SC_ERROR);
        AccountInvite accountInvite = accountInviteRepository.findTopByInviteCode(code);
        if (accountInvite != null) {
            OrgConfigDepartment department = accountInvite.getOrgConfigDepartment();
            if (department == null) {
                return res;
            }
            User user = accountInvite.getUser();
            res.setUsername(user.getUsername());
            res.setName(user.getName() == null ? user.getUsername() : user.getName());
            res.setDepName(department.getName());

            Organization organization = department.getOrgConfig().getOrganization();
            List<OrgConfig> orgConfigs = organization.getOrgConfigs();
            // Copies only the level-1 label; the other level labels are not part of this response.
            for (OrgConfig configs:orgConfigs) {
                if (configs.getLevel().intValue() == 1) {
                    res.setDepartment(configs.getName());
                }
            }
        }

        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * Adds the user named in the request body to the team of an invite code. State 0 means the
     * code is unknown, state 2 that the user was already a member, and state 1 a new membership;
     * the new-member case also notifies the other active members.
     */
    @ApiOperation("通过邀请链接加入团队")
    @Transactional
    @RequestMapping(value = "/api/anon/invite/code/join", method = RequestMethod.POST)
    public StateResponse resetInvite(@Valid @RequestBody JoinDepRequest dto) {
        StateResponse res = new StateResponse();

        // The user id comes from the request, not from the session, as this path is under
        // /api/anon.
        User user = userRepository.findOne(dto.getUserId());

        AccountInvite accountInvite = accountInviteRepository.findTopByInviteCode(dto.getInviteCode());
        if (accountInvite == null) {
            res.setState(0);
            res.setCode(Constants.SC_OK);
            return res;
        }

        OrgConfigDepartment department = accountInvite.getOrgConfigDepartment();
        List<User> users = department.getUsers();

        List<DepUsers> byDepAndUsers = depUsersRepository.findByDepartmentAndUser(department, user);
        // For an existing member, duplicate membership rows are deleted from the last index down
        // to index 1, so with three rows, rows 2 and 1 go and row 0 stays.
        if (byDepAndUsers != null && byDepAndUsers.size() > 0) {
            res.setDepId(department.getId());
            res.setState(2);
            // 只保留第一条成员记录，删除重复的
            for (int i = byDepAndUsers.size()-1;i > 0; i--) {
                depUsersRepository.delete(byDepAndUsers.get(i));
            }
        } else {
            // A member who joins through a link gets type 3 and state 1, the same as one created
            // by hand.
            DepUsers depUsers = new DepUsers();
            depUsers.setUser(user);
            depUsers.setDepartment(department);
            depUsers.setType(3);
            depUsers.setCreatedAt(new Date());
            depUsers.setState(1);
            depUsersRepository.save(depUsers);
            // Only a registration of type 2 gets the inviter and the team recorded; the change is
            // written at commit without an explicit save.
            AccountUserRegister userRegister = accountUserRegisterRepository.findByUser(user);
            if (userRegister != null && userRegister.getType() != null && userRegister.getType().intValue() == 2){
                userRegister.setInviter(accountInvite.getUser());
                userRegister.setDep(department);
            }
            // Deleted or inactive users are skipped; every other user in the team's list receives
            // a member-change notice with code 0, while deleteRole uses code 1 when a member
            // leaves of their own accord.
            for (User u:users) {
                if (u.getDeleted().intValue() == 1 || u.getState().intValue() != 1) {
                    continue;
                }
                noticeUserService.sendMemberChange(0, user.getName(), u, department);
            }
            res.setDepId(department.getId());
            res.setState(1);
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Sends an invitation notice from the caller to a chosen user for a team, with the link from
     * the request. It needs a session user and the "consumer:create" right on the team even though
     * the path is under /api/anon.
     */
    @ApiOperation("搜索添加邀请成员")
    @Transactional
    @RequestMapping(value = "/api/anon/invite/member", method = RequestMethod.POST)
    public ResultResponse inviteMember(@Valid @RequestBody InviteMemberRequest dto) {
        ResultResponse res = new ResultResponse();
        Long adminId = ShiroUtils.getUserId();
        if (adminId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User admin = userRepository.findOne(adminId);

        Long depId = dto.getDepId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Boolean permission = isDepPermission("consumer:create", depId);
        if (!permission) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        User user = userRepository.findOne(dto.getUserId());
        noticeUserService.sendInvite(user, dep, admin, dto.getLinkurl());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Lists the caller's live teams. It skips teams of a forbidden organization, deleted or frozen
     * teams, frozen memberships and teams whose org config level is not 1. Each entry carries the
     * admin (the first type-1 member), the count of active members, join and creation times and
     * the organization's labels, and the list is sorted newest team first.
     */
    @ApiOperation(value = "我的团队", notes = "v3.3修改，返回新增参数orgName")
    @Transactional
    @RequestMapping(value = "/api/dep/mine", method = RequestMethod.GET)
    public ListResultResponse<DepartmentModel> userDepGet() {
        ListResultResponse<DepartmentModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        List<DepUsers> dus = depUsersRepository.findByUser(user);
        List<DepartmentModel> departmentModels = new ArrayList<>();
        if (dus != null && dus.size() > 0) {
            for (DepUsers d : dus) {
                OrgConfigDepartment dep = d.getDepartment();
                Organization organization = dep.getOrgConfig().getOrganization();
                // Status 0 on the organization hides all of its teams at once.
                if (organization.getStatus() != null && organization.getStatus().intValue() == 0) {
                    continue;
                }
                if (dep.getDeleted().intValue() == 1) {
                    continue;
                }
                // 过滤掉被冻结的团队
                if (dep.getStatus() != null && dep.getStatus().intValue() == 0) {
                    continue;
                }
                // 过滤掉被冻结的成员
                if (d != null && d.getState() != null && d.getState().intValue() == -1) {
                    continue;
                }
                // 过滤掉个人间
                if (dep.getOrgConfig().getLevel().intValue() != 1) {
                    continue;
                }
                DepartmentModel departmentModel = new DepartmentModel();
                departmentModel.setId(dep.getId());
                departmentModel.setDepName(dep.getName());
                departmentModel.setDescription(dep.getDescription());
                // The first 12 characters of the GUID serve as the short id shown to users; the
                // other endpoints in this class that show a short id cut it the same way.
                departmentModel.setGuid(dep.getGuid().substring(0, 12));
                
                DepUsers depUsersAdmin = depUsersRepository.findTopByDepartmentAndType(dep, 1);
                if (depUsersAdmin != null) {
                    User depAdmin = depUsersAdmin.getUser();
                    departmentModel.setUserId(depAdmin.getId());
                    departmentModel.setUsername(depAdmin.getUsername());
                    departmentModel.setName(depAdmin.getName() == null ? depAdmin.getUsername() : depAdmin.getName());
                }
                // Counts memberships whose user has status 1, state 1 and deleted 0, so frozen
                // memberships are still counted as long as the account itself is active.
                Integer consumersNum = depUsersRepository.countByDepartmentAndUserStatusAndUserStateAndUserDeleted(dep, 1, 1, 0);
                departmentModel.setMemberNum(consumersNum);
                departmentModel.setCreatedAt(dep.getCreatedAt());
                // When the membership has no creation time, only a type-1 member falls back to the
                // team's creation time; other members keep a null join time.
                Date joinAt = d.getCreatedAt();
                if (joinAt == null && d.getType().intValue() == 1) {
                    joinAt = dep.getCreatedAt();
                }
                departmentModel.setJoinAt(joinAt);

                List<OrgConfig> orgConfigs = organization.getOrgConfigs();
                for (OrgConfig configs:orgConfigs) {
                    switch(configs.getLevel()){
                        case 1:
                            departmentModel.setDepartment(configs.getName());
                            break;
                        case 2:
                            departmentModel.setDepartmentManager(configs.getName());
                            break;
                        case 3:
                            departmentModel.setDepartmentMember(configs.getName());
                            break;
                        default:
                            break;
                    }
                }
                departmentModel.setOrgName(organization.getName());
                departmentModels.add(departmentModel);
            }
        }
        //根据创建时间降序
        departmentModels.sort((left, right) ->  right.getCreatedAt().compareTo(left.getCreatedAt()));
        // Size is the number of all non-deleted level-1 teams on the platform, not the length of
        // the returned list.
        Integer count = orgConfigDepartmentRepository.countByOrgConfigLevelAndDeleted(1, 0);
        res.setSize(Long.valueOf(count));
        res.setList(departmentModels);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Returns the distinct admins of the caller's live teams, meaning the first type-1 member of
     * each team. A LinkedHashSet collects the ids, so a user who runs several teams appears once,
     * and only accounts with deleted 0 are returned.
     */
    @ApiOperation("我的团队-超级管理员")
    @Transactional
    @RequestMapping(value = "/api/dep/mine/admins", method = RequestMethod.GET)
    public ListResultResponse<DepMemberModel> userDepAdminGet() {
        ListResultResponse<DepMemberModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        List<DepUsers> dus = depUsersRepository.findByUser(user);
        List<DepMemberModel> departmentModels = new ArrayList<>();
        Set<Long> ids = new LinkedHashSet<>();
        if (dus != null && dus.size() > 0) {
            for (DepUsers d : dus) {
                OrgConfigDepartment dep = d.getDepartment();
                // Applies the same deleted, frozen-team, frozen-membership and level-1 filters as
                // userDepGet, but without the organization status check.
                if (dep.getDeleted().intValue() == 1) {
                    continue;
                }
                // 过滤掉被冻结的团队
                if (dep.getStatus() != null && dep.getStatus().intValue() == 0) {
                    continue;
                }
                // 过滤掉被冻结的成员
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
                if (depUsers != null && depUsers.getState() != null && depUsers.getState().intValue() == -1) {
                    continue;
                }
                // 过滤掉个人间
                if (dep.getOrgConfig().getLevel().intValue() != 1) {
                    continue;
                }

                DepUsers depUsersAdmin = depUsersRepository.findTopByDepartmentAndType(dep, 1);
                if (depUsersAdmin != null) {
                    User depAdmin = depUsersAdmin.getUser();
                    ids.add(depAdmin.getId());
                }
            }
        }
        List<User> admins = userRepository.findByIdInAndDeleted(ids, 0);
        if (admins != null && admins.size() > 0) {
            for (User member:admins) {
                DepMemberModel depMemberModel = new DepMemberModel();
                depMemberModel.setUserId(member.getId());
                depMemberModel.setUsername(member.getUsername());
                depMemberModel.setName(member.getName() == null ? member.getUsername() : member.getName());
                departmentModels.add(depMemberModel);
            }
        }
        res.setList(departmentModels);
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * Creates a team in the caller's organization and makes the caller its type-1 member. For each
     * active domain it links the organization's live packages bound to that domain and creates a
     * quota row whose storage and harbor storage are the organization's unallocated remainder,
     * with every other limit at -1. Last, it sets the team's permissions from the defaults the
     * organization allows.
     */
    @ApiOperation(value = "新建团队")
    @Transactional
    @RequestMapping(value = "/api/dep/create", method = RequestMethod.POST)
    public ResultResponse createGroup(@Valid @RequestBody CreateDepRequest dto) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if(userId==null){
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        if(user==null){
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // A user without an organization gets one on demand, so the checks below always have an
        // organization to test.
        Organization organization = user.getOrganization();
        if(organization == null){
            organization = accountService.createOrg(user);
        }
        if (organization.getDeleted() == 1) {
            res.setMessage(messageUtil.getMessage("msg.org.is.deleted"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (organization.getStatus()!=null&&organization.getStatus() == 0) {
            res.setMessage(messageUtil.getMessage("msg.org.is.forbidden"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        OrgConfigDepartment department = new OrgConfigDepartment();
        department.setGuid(UUID.randomUUID().toString().replace("-",""));
        department.setName(dto.getName());
        department.setDescription(dto.getDescription());
        // The team hangs under the organization's level-1 config, the level that the team lists
        // use to tell teams apart from other spaces.
        OrgConfig orgConfig = orgConfigRepository.findByOrganizationAndLevel(organization,1);
        department.setOrgConfig(orgConfig);
        department.setCreator(user.getUsername());
        department.setCreatedAt(new Date());
        department.setDeleted(0);
        department.setStatus(1);
        orgConfigDepartmentRepository.save(department);

        DepUsers depUsers = new DepUsers();
        depUsers.setUser(user);
        depUsers.setDepartment(department);
        depUsers.setType(1);
        depUsers.setCreatedAt(new Date());
        depUsers.setState(1);
        // The creator becomes type 1, the role that the admin lookups in userDepGet and depInfo
        // search for.
        depUsersRepository.save(depUsers);

        //向团队分配套餐
        List<PricePackage> depPackages = new ArrayList<>();
        // Packages from the organization's resource, job, model and annotation lists are gathered
        // into one list before they are matched to domains.
        List<PricePackage> allResources = organization.getResourcePricePackage();
        List<PricePackage> allK8sJobs = organization.getJobPricePackage();
        List<PricePackage> allServices = organization.getModelPricePackage();
        List<PricePackage> allAnnotations = organization.getAnnotationPackage();
        depPackages.addAll(allResources);
        depPackages.addAll(allK8sJobs);
        depPackages.addAll(allServices);
        depPackages.addAll(allAnnotations);
        // Only domains with deleted 0 and status 1 take part; each one gets its own package links
        // and quota row.
        List<Domain> domainList = domainRepository.findByDeletedAndStatus(0,1);
        if(domainList !=null && domainList.size()>0) {
            for(Domain d:domainList){
                for(PricePackage pricePackage : depPackages){
                    // A package is linked only for the domain whose id it carries, and only if it
                    // is not deleted and has status 1.
                    if(pricePackage.getDomain()==null || !pricePackage.getDomain().getId().equals(d.getId())) continue;
                    if(pricePackage.getDeleted()==1 || pricePackage.getStatus()!=1) continue;
                    OrgConfigDepPackage depPackage = new OrgConfigDepPackage();
                    depPackage.setDepartment(department);
                    depPackage.setPricePackage(pricePackage);
                    depPackage.setDomain(d);
                    orgConfigDepPackageRepository.save(depPackage);
                }

                //给团队分配各域配额
                DepQuotas depQuotas = new DepQuotas();
                // Storage left for the new team is the organization's storage in the domain minus
                // what other teams already hold, never below 0. With 500 and 320 allocated the
                // team gets 180; with 600 allocated it gets 0. A missing or -1 organization value
                // stays -1.
                OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(organization,d.getId());
                Integer orgCapacity = null;
                Integer orgHarborStorage = null;
                if(null == orgQuotas){
                    orgCapacity = -1;
                    orgHarborStorage = -1;
                }else {
                    orgCapacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage() : -1;
                    orgHarborStorage = orgQuotas.getHarborStorage()!=null?orgQuotas.getHarborStorage():-1;
                }
                // The sum query returns null when no team has storage in the domain yet, so null
                // is read as 0.
                Integer allocated = depQuotasRepository.sumOrgAllocated(organization,d.getId());
                if(null == allocated) {
                    allocated = 0;
                }
                int capacity = 0;
                if(orgCapacity==-1){
                    capacity = -1;
                }else {
                    capacity =Math.max(orgCapacity-allocated,0);
                }
                // Harbor storage follows the same rule as storage, using the sum of harbor storage
                // already given to teams.
                Integer allocatedHarbor = depQuotasRepository.sumOrgharborStorageAllocated(organization,d.getId());
                if(null == allocatedHarbor){
                    allocatedHarbor = 0;
                }
                int harborStorage = 0;
                if (orgHarborStorage==-1){
                    harborStorage = -1;
                }else {
                    harborStorage = Math.max(orgHarborStorage-allocatedHarbor,0);
                }

                depQuotas.setStorage(capacity);
                depQuotas.setHarborStorage(harborStorage);
                // Member storage, counts and hour limits all start at -1, so only storage and
                // harbor storage carry a number after creation.
                depQuotas.setUserStorage(-1);
                depQuotas.setOrganization(organization);
                depQuotas.setDepartment(department);
                depQuotas.setDomain(d);
                depQuotas.setResourceCount(-1);
                depQuotas.setJobCount(-1);
                depQuotas.setModelCount(-1);
                depQuotas.setResourceTime(-1d);
                depQuotas.setJobTime(-1d);
                depQuotas.setModelTime(-1d);
                depQuotas.setAutomlCount(-1);
                depQuotas.setAutomlTime(-1d);
                depQuotasRepository.save(depQuotas);
            }
        }
        //按组织已开通的权限为团队设置默认权限
        List<Permission> defaultPermissions = permissionRepository.findByState(1);
        // The organization's allowed codes always include consumer, info and set, plus the
        // organization's own permissions with "member:" removed.
        List<Permission> permissionsSelect = new ArrayList<>();
        List<String> orgPermissionCodes = new ArrayList<>();
        orgPermissionCodes.add("consumer");
        orgPermissionCodes.add("info");
        orgPermissionCodes.add("set");
        if(null!=organization.getOrganizationPermission()){
            for (Permission p : organization.getOrganizationPermission()){
                orgPermissionCodes.add(p.getPermission().replace("member:",""));
            }
        }

        // A default permission is kept when its top code is allowed and its type is not -1. The
        // code is the string without "member:" cut at the first colon, so "member:storage:X"
        // checks "storage".
        for(Permission p : defaultPermissions){
            String pp = p.getPermission().replace("member:","");
            if(pp.contains(":")){
                pp = pp.substring(0,pp.indexOf(":"));
            }
            if (p.getType().intValue() != -1 && orgPermissionCodes.contains(pp)){
                permissionsSelect.add(p);
            }
        }

        // The permissions are set on the team saved above; the transaction writes the link rows at
        // commit.
        department.setPermissions(permissionsSelect);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Lists a team's members, taking the team from the request or else from the session, with
     * optional search and level filters and newest joiners first. Plain members also carry their
     * own per-domain quotas. A deleted team returns an empty response without a code.
     */
    @ApiOperation(value = "团队成员")
    @Transactional
    @RequestMapping(value = "/api/dep/members", method = RequestMethod.POST)
    public ListResultResponse<DepMemberModel> membersGet(@Valid @RequestBody SearchDepRequest dto) {
        ListResultResponse<DepMemberModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        if(userId==null){
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Long depId = dto.getId();
        if (depId == null) {
            depId = ShiroUtils.getDepartmentId();
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        if(dep.getDeleted()==1) return res;
        List<DepUsers> depMembers = depUsersRepository.findByDepartment(dep);
        List<DepMemberModel> responseDtos = new ArrayList<>();
        if (depMembers != null && depMembers.size() > 0) {
            for(DepUsers du : depMembers){
                User member=du.getUser();
                // Members whose account has no deleted flag, or is deleted, are left out.
                if(member.getDeleted()==null || member.getDeleted()==1){
                    continue;
                }
                // A member stays when the username contains the term; otherwise they are dropped
                // only if a name exists and does not contain it, so a member with no name stays
                // even when the username does not match.
                if(dto.getSearch()!=null && !dto.getSearch().isEmpty()) {
                    if (!member.getUsername().contains(dto.getSearch())){
                        if(member.getName()!=null && !member.getName().contains(dto.getSearch())) continue;
                    }
                }
                // Level 1 keeps only type 1 and level 2 only type 2; any other level keeps
                // everyone except types 1 and 2, that is, the plain members.
                if(dto.getLevel()!=null){
                    if(dto.getLevel()==1 && du.getType()!=1) continue;
                    else if(dto.getLevel()==2 && du.getType()!=2) continue;
                    else if(dto.getLevel()!=2 && dto.getLevel()!=1 &&(du.getType()==1 || du.getType()==2)) continue;
                }

                DepMemberModel depMemberModel = new DepMemberModel();
                depMemberModel.setUserId(member.getId());
                depMemberModel.setUsername(member.getUsername());
                depMemberModel.setName(member.getName() == null?member.getUsername():member.getName());
                depMemberModel.setPhone(member.getPhone());
                // Accounts with state -1 are dropped here, after the model has been filled in.
                if(member.getState()==-1) continue;
                depMemberModel.setState(du.getState());
                depMemberModel.setLevel(du.getType());
                // The join time falls back to the account's creation time and then to the current
                // time, so the sort below always has a date to compare.
                Date joinTime = du.getCreatedAt();
                if(joinTime == null){
                    joinTime = member.getCreatedAt();
                }
                if(joinTime == null){
                    joinTime = new Date();
                }
                depMemberModel.setCreatedAt(joinTime);
                //添加团队成员配额
                if(du.getType() == 3){
                    // Quotas are listed for each organization quota with status 1 and deleted 0
                    // whose domain is neither deleted nor at status 0, and only where this member
                    // has a DepUserQuotas row.
                    List<DepUserQuotasModel> userQuotasModels = new ArrayList<>();
                    User user = du.getUser();
                    List<OrganizationQuotas> quotas = quotasRepository.findByOrganizationAndStatusAndDeleted(dep.getOrgConfig().getOrganization(),1,0);
                    if(null!=quotas&&!quotas.isEmpty()){
                        for(OrganizationQuotas quota : quotas){
                            if(quota.getDomain().getDeleted()==1 || quota.getDomain().getStatus()==0) continue;
                            DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user,dep,quota.getDomain());
                            if(null != userQuotas){
                                DepUserQuotasModel model = new DepUserQuotasModel();
                                model.setDomainId(quota.getDomain().getId());
                                model.setDomainName(quota.getDomain().getName());
                                model.setStorage(userQuotas.getStorage());
                                model.setCpuQuota(userQuotas.getCpuQuota());
                                model.setMemoryQuota(userQuotas.getMemoryQuota());
                                model.setGpuQuota(userQuotas.getGpuQuota());
                                userQuotasModels.add(model);
                            }
                        }
                    }
                    depMemberModel.setUserQuotas(userQuotasModels);
                }

                responseDtos.add(depMemberModel);
            }
            // Size is the number of membership rows before filtering, so it can be larger than the
            // returned list.
            res.setSize((long) depMembers.size());
        }
        responseDtos.sort((first, second) -> second.getCreatedAt().compareTo(first.getCreatedAt()));
        res.setList(responseDtos);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Removes the listed users from a team. Removing anyone but oneself needs the
     * "consumer:remove" right, checked for each id in turn. Each removal sends notices to the
     * team's other active members, and an email to a removed user other than the caller.
     */
    @ApiOperation(value = "团队-移除成员")
    @Transactional
    @RequestMapping(value = "/api/dep/member/remove", method = RequestMethod.PUT)
    public ResultResponse deleteRole(@Valid @RequestBody RoleSelectRequest dto) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            return res;
        }
        Long depId = dto.getDepId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        List<User> users = dep.getUsers();
        List<Long> roleIds = dto.getUserIds();

        // When the caller removes only themselves from the team that is active in the session, the
        // session switches to the team of their first membership, or its departmentId is cleared
        // when none is found.
        if (null != roleIds && roleIds.size() == 1 && roleIds.get(0).equals(userId)&&ShiroUtils.getDepartmentId().equals(dto.getDepId())){
            //成员自己主动退出团队
            List<DepUsers> dus = depUsersRepository.findByUser(user);
            if(dus!=null && dus.size()>0) {
                ShiroUtils.updateUserContext(dus.get(0).getDepartment().getId(),null);
            }else {
                ShiroUtils.setSessionAttribute("departmentId",null);
            }
        }

        for(Long id : roleIds) {
            User role = userRepository.findOne(id);
            // Leaving a team oneself needs no right; only ids other than the caller trigger the
            // "consumer:remove" check.
            if (!userId.equals(role.getId())) {
                if(!isDepPermission("consumer:remove",depId)){
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
            DepUsers depUsers =depUsersRepository.findByUserAndDepartment(role,dep);
            // Only the delete depends on this if; the notice loop and the email below run for
            // every id whether or not a membership row was found.
            if(depUsers!=null)
                depUsersRepository.delete(depUsers);
                // Skips the removed user and every deleted or inactive member, using the team's
                // user list read at the start of the request.
                for(User u :users){
                    if(role.getId().equals(u.getId())) continue;
                    if(u.getDeleted()==1) continue;
                    if(u.getState()!=1) continue;
                    //发送站内信通知
                    if(role.getId().equals(userId)){
                        noticeUserService.sendMemberChange(1,role.getName(),u,dep);
                    }else {
                        noticeUserService.sendMemberRemove(user.getName(), role.getName(),u,dep);
                    }
                }

                //给成员发邮件
                if(!role.getId().equals(user.getId())) {
                    // These continue statements move on to the next id, so a deleted or inactive
                    // removed user gets no email.
                    if(role.getDeleted()==1) continue;
                    if(role.getState()!=1) continue;
                    noticeUserService.sendMemberEmail(1,role,dep,user);
                }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Changes the type of a member. It needs the "consumer:update" right, a type-2 member cannot
     * change their own type, and a null type means 3. Turning a type-2 member into type 3 is
     * refused when that member's resource, job or model count in the session domain is above the
     * team's count limit.
     */
    @ApiOperation(value = "变更团队成员角色")
    @Transactional
    @RequestMapping(value = "/api/dep/members/change", method = RequestMethod.PUT)
    public ResultResponse membersChange(@Valid @RequestBody MemberChangeRequest dto) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        // The session domain is used both for the quota row and for counting the member's items
        // below.
        Domain domain = domainRepository.findOne(ShiroUtils.getDomain());
        Long ownerId = ShiroUtils.getUserId();
        if (ownerId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(dto.getUserId());

        Long depId = dto.getDepId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        if(!isDepPermission("consumer:update",depId)){
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
        // The check uses the target's current membership type and whether the target is the
        // caller.
        if(depUsers.getType()==2 && ownerId.equals(dto.getUserId())){
            //管理员不能给自己修改角色
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Integer type = dto.getType();
        if(type==null){
            type = 3;
        }
        // The count limits apply only when type 2 becomes type 3, because plain members are the
        // ones bound by them.
        if(type == 3 && depUsers.getType()==2) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep,ShiroUtils.getDomain());
            // A missing quota row reads as -1, and -1 skips the comparison. With resourceCount 5,
            // a member with 6 resources is refused and one with 5 is accepted.
            int resourceCount = depQuotas==null?-1:depQuotas.getResourceCount();
            int jobCount = depQuotas==null?-1:depQuotas.getJobCount();
            Integer modelCount = depQuotas==null?-1:depQuotas.getModelCount();
            Integer userResourceCount = resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(depId, 0,domain,user);
            Integer userJobCount = jobRepository.countByDepartmentAndDeletedAndDomainAndUser(dep, 0, domain,user);
            Integer userModelCount = serviceRepository.countByDepartmentAndDeletedAndDomainAndUser(dep, 0, domain,user);
            if ((resourceCount != -1 && null != userResourceCount && userResourceCount > resourceCount)
                    || (jobCount != -1 && null != userJobCount && userJobCount > jobCount)
                    || (modelCount != -1 && null != userModelCount && userModelCount > modelCount)) {
                //成员已有资源数超过团队配额
                res.setMessage(messageUtil.getMessage("msg.dep.resource.count.quota.exceed"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        }
        // The new type is written at commit; no explicit save is needed on the managed membership.
        depUsers.setType(type);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Counts the session team's work in the session domain for seven kinds, reported as types 0,
     * 1, 2, 3, 5, 7 and 8. For each kind it gives the total not deleted, the number in the running
     * status, the number in error-like statuses and the number in the remaining listed statuses.
     * Types 1 and 2 see the whole team and other members only their own items. It then adds up
     * CPU, memory, GPUs per type and storage over the live items.
     */
    @Transactional
    @ApiOperation(value = "团队资源用量", notes = "v3.3修改，返回新增参数unusual，other")
    @RequestMapping(value = "/api/dep/resource/count", method = RequestMethod.GET)
    public ListResourceResultResponse<DepResourceCountModel> depCount() {
        ListResourceResultResponse<DepResourceCountModel> res = new ListResourceResultResponse<>();

        Domain domain = domainRepository.findByIdAndDeleted(ShiroUtils.getDomain(), 0);
        User user =  userRepository.findOne(ShiroUtils.getUserId());
        Long depId = ShiroUtils.getDepartmentId();
        // Without a session team there is nothing to count, so an empty result is returned with
        // SC_OK.
        if (depId == null) {
            res.setCode(Constants.SC_OK);
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // A caller who is not a member gets an empty response without a code.
        if (!user.getDepartments().contains(dep)) {
            return res;
        }
        // Non-members and null types read as 3, so the member-only branch and the user filters
        // below apply to them.
        Integer level = getDepUserLevel(user, dep);

        Integer resourceUsed, jobUsed, tuningUsed, serviceUsed, storageUsed, annotationUsed, automlUsed,
                resourceAmount, jobAmount, tuningAmount, serviceAmount, storageAmount, annotationAmount, automlAmount,
                resourceUnusual, jobUnusual, tuningUnusual, automlUnusual, annotationUnusual, storageUnusual,
                serviceUnusual, resourceOther, jobOther, tuningOther, automlOther, annotationOther, storageOther,
                serviceOther;
        if (level == 1 || level == 2) {
            resourceUsed = resourceRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            // Job type 0 counts as a job and types 1 and 2 as tuning; the tuning figures end up in
            // the type-8 entry.
            jobUsed = jobRepository.countByDepartmentAndDeletedAndDomainAndTypeIn(dep, 0, domain, new Integer[]{0});
            tuningUsed = jobRepository.countByDepartmentAndDeletedAndDomainAndTypeIn(dep, 0, domain, new Integer[]{1,2});
            serviceUsed = serviceRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            storageUsed = storageRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            if (storageUsed == null) {
                storageUsed = 0;
            }
            annotationUsed = annotationRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            automlUsed = experimentRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);

            // The running count uses status 1 for environments, storage, annotations and
            // experiments, the current status 1 for jobs, and the current status 2 for services.
            resourceAmount = resourceRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);
            jobAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndDomainAndTypeIn(dep, 0, 1, domain, new Integer[]{0});
            tuningAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndDomainAndTypeIn(dep, 0, 1, domain, new Integer[]{1,2});
            serviceAmount = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusAndDomain(dep, 0, 2, domain);
            storageAmount = storageRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);
            if (storageAmount == null) {
                storageAmount = 0;
            }
            annotationAmount = annotationRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);
            automlAmount = experimentRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);

            // The error lists hold only negative status codes, and each kind has its own list; the
            // same lists are used in the member branch below.
            Integer[] resourceUnusualStatus = {-9, -6, -4, -3, -2, -1};
            resourceUnusual = resourceRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, resourceUnusualStatus, domain);

            Integer[] jobUnusualStatus = {-9, -3, -2, -1};
            jobUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobUnusualStatus, domain, new Integer[]{0});

            tuningUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobUnusualStatus, domain, new Integer[]{1,2});

            Integer[] automlUnusualStatus = {-9, -1};
            automlUnusual = experimentRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, automlUnusualStatus, domain);

            Integer[] annotationUnusualStatus = {-9, -1};
            annotationUnusual = annotationRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, annotationUnusualStatus, domain);

            // This storage query takes no status list; which statuses count is decided inside the
            // repository query.
            storageUnusual = storageRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, domain);

            Integer[] serviceUnusualStatus = {-9, -5, -4, -3, -1};
            serviceUnusual = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomain(dep, 0, serviceUnusualStatus, domain);

            // The "other" lists hold each kind's remaining non-error codes, apart from the running
            // code counted above.
            Integer[] resourceOtherStatus = {0, 2, 3, 4, 5, 6};
            resourceOther = resourceRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, resourceOtherStatus, domain);

            Integer[] jobOtherStatus = {0, 2, 3};
            jobOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobOtherStatus, domain,
                    new Integer[]{0});

            tuningOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobOtherStatus, domain,
                    new Integer[]{1,2});

            Integer[] automlOtherStatus = {0, 2};
            automlOther = experimentRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, automlOtherStatus, domain);

            annotationOther = annotationRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 0, domain);
            storageOther = storageRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 0, domain);

            Integer[] serviceOtherStatus = {-2, 0, 1, 3, 4, 5};
            serviceOther = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomain(dep, 0, serviceOtherStatus, domain);
        } else {
            // The member branch runs the same queries, each also limited to the caller's own
            // items.
            resourceUsed = resourceRepository.countByDepartmentIdAndDeletedAndUserAndDomain(depId, 0, user, domain);
            jobUsed = jobRepository.countByDepartmentAndDeletedAndUserAndDomainAndTypeIn(dep, 0, user, domain, new Integer[]{0});
            tuningUsed = jobRepository.countByDepartmentAndDeletedAndUserAndDomainAndTypeIn(dep, 0, user, domain, new Integer[]{1,2});
            serviceUsed = serviceRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);
            storageUsed = storageRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);
            if (storageUsed == null) {
                storageUsed = 0;
            }
            annotationUsed = annotationRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);
            automlUsed = experimentRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);

            resourceAmount = resourceRepository.countByDepartmentIdAndDeletedAndStatusAndUserAndDomain(depId, 0, 1, user, domain);
            jobAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomainAndTypeIn(dep, 0, 1, user, domain, new Integer[]{0});
            tuningAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomainAndTypeIn(dep, 0, 1, user, domain, new Integer[]{1,2});
            serviceAmount = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomain(dep, 0, 2, user, domain);
            storageAmount = storageRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 1, user, domain);
            if (storageAmount == null) {
                storageAmount = 0;
            }
            annotationAmount = annotationRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 1, user, domain);
            automlAmount = experimentRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 1, user, domain);

            Integer[] resourceUnusualStatus = {-9, -6, -4, -3, -2, -1};
            resourceUnusual = resourceRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, resourceUnusualStatus, user, domain);

            Integer[] jobUnusualStatus = {-9, -3, -2, -1};
            jobUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobUnusualStatus, user, domain, new Integer[]{0});

            tuningUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobUnusualStatus, user, domain, new Integer[]{1,2});

            Integer[] automlUnusualStatus = {-9, -1};
            automlUnusual = experimentRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, automlUnusualStatus, user, domain);

            Integer[] annotationUnusualStatus = {-9, -1};
            annotationUnusual = annotationRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, annotationUnusualStatus, user, domain);

            storageUnusual = storageRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, user, domain);

            Integer[] serviceUnusualStatus = {-9, -5, -4, -3, -1};
            serviceUnusual = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomain(dep, 0, serviceUnusualStatus, user, domain);

            Integer[] resourceOtherStatus = {0, 2, 3, 4, 5, 6};
            resourceOther = resourceRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, resourceOtherStatus, user, domain);

            Integer[] jobOtherStatus = {0, 2, 3};
            jobOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobOtherStatus, user, domain,
                    new Integer[]{0});

            tuningOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobOtherStatus, user, domain,
                    new Integer[]{1, 2});

            Integer[] automlOtherStatus = {0, 2};
            automlOther = experimentRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, automlOtherStatus, user, domain);

            annotationOther = annotationRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 0, user, domain);
            storageOther = storageRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 0, user, domain);

            Integer[] serviceOtherStatus = {-2, 0, 1, 3, 4, 5};
            serviceOther = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomain(dep, 0, serviceOtherStatus, user, domain);
        }

        List<DepResourceCountModel> list = new ArrayList<>();
        DepResourceCountModel responseDto = new DepResourceCountModel();
        responseDto.setType(0);
        responseDto.setResourceUsed(resourceUsed);
        responseDto.setAmount(resourceAmount);
        responseDto.setUnusual(resourceUnusual);
        responseDto.setOther(resourceOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(1);
        responseDto.setResourceUsed(jobUsed);
        responseDto.setAmount(jobAmount);
        responseDto.setUnusual(jobUnusual);
        responseDto.setOther(jobOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(2);
        responseDto.setResourceUsed(storageUsed);
        responseDto.setAmount(storageAmount);
        // Only the storage error and other counts are checked for null and read as 0.
        responseDto.setUnusual(storageUnusual == null ? 0: storageUnusual);
        responseDto.setOther(storageOther == null ? 0 : storageOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(3);
        responseDto.setResourceUsed(annotationUsed);
        responseDto.setAmount(annotationAmount);
        responseDto.setUnusual(annotationUnusual);
        responseDto.setOther(annotationOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(5);
        responseDto.setResourceUsed(serviceUsed);
        responseDto.setAmount(serviceAmount);
        responseDto.setUnusual(serviceUnusual);
        responseDto.setOther(serviceOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(7);
        responseDto.setResourceUsed(automlUsed);
        responseDto.setAmount(automlAmount);
        responseDto.setUnusual(automlUnusual);
        responseDto.setOther(automlOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(8);
        responseDto.setResourceUsed(tuningUsed);
        responseDto.setAmount(tuningAmount);
        responseDto.setUnusual(tuningUnusual);
        responseDto.setOther(tuningOther);
        list.add(responseDto);

        // The totals start at zero and include only live items; gpuTypeTotal maps each GPU charge
        // item to its number of GPUs.
        Double gpuTotal = 0.0, cpuTotal = 0.0, memoryTotal = 0.0;
        Integer storageTotal = 0;
        JSONObject gpuTypeTotal = new JSONObject();
        Specification<Resource> resourceSpec = (Specification<Resource>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            // Status 1, 2, 5 and 6 always count; status 4 counts only with more than one replica.
            lstPredicates.add(cb.or(
                    cb.equal(root.get("status"), 1),
                    cb.equal(root.get("status"), 2),
                    cb.equal(root.get("status"), 5),
                    cb.equal(root.get("status"), 6),
                    cb.and(cb.equal(root.get("status"), 4), cb.greaterThan(root.get("replicas"), 1))
                    ));
            lstPredicates.add(cb.equal(root.get("department").get("id"), depId));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            // Members below type 2 see only their own items, matching the counts above.
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Resource> resources = resourceRepository.findAll(resourceSpec);
        if (resources != null && resources.size() > 0) {
            for (Resource resource: resources) {
                // A null replica count is read as 1. A package with 2 CPUs, 8 memory and 1 GPU at
                // 3 replicas adds 6 CPU, 24 memory and 3 GPUs.
                Integer replicas = resource.getReplicas();
                if (replicas == null) {
                    replicas = 1;
                }
                PricePackage pack = resource.getPack();
                gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum() * replicas;
                if (pack.getGpuNum() != null) {
                    String chargeItem = pack.getGpu().getChargeItem();
                    // The JSON map holds an Integer for each charge item, and each new amount is
                    // added to the one already stored.
                    if (gpuTypeTotal.get(chargeItem) != null) {
                        Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                        gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum() * replicas);
                    } else {
                        gpuTypeTotal.put(chargeItem, pack.getGpuNum() * replicas);
                    }
                }
                cpuTotal += pack.getCpuNum() * (replicas);
                memoryTotal += pack.getMemoryNum() * (replicas);
            }
        }
        Specification<Job> jobSpec = (Specification<Job>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            // The inner join to the current version means a job without a current version is not
            // counted.
            Join<Job, JobVersion> join = root.join("current", JoinType.INNER);
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            // A job counts when its current version has status 1, or status 0 with more than one
            // replica; then every non-deleted version of that job adds its package times its
            // replicas.
            lstPredicates.add(cb.or(
                    cb.equal(join.get("status"), 1),
                    cb.and(cb.equal(join.get("status"), 0), cb.greaterThan(join.get("replicas"), 1))
                    ));
            lstPredicates.add(cb.equal(root.get("department"), dep));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Job> jobs = jobRepository.findAll(jobSpec);
        if (jobs != null && jobs.size() > 0) {
            for (Job job: jobs) {
                List<JobVersion> versions = jobVersionRepository.getByJobAndDeleted(job, 0);
                if (versions != null) {
                    for (JobVersion version: versions) {
                        Integer replicas = version.getReplicas();
                        if (replicas == null) {
                            replicas = 1;
                        }
                        PricePackage pack = version.getPack();
                        gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum() * (replicas);
                        if (pack.getGpuNum() != null) {
                            String chargeItem = pack.getGpu().getChargeItem();
                            if (gpuTypeTotal.get(chargeItem) != null) {
                                Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                                gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum() * (replicas));
                            } else {
                                gpuTypeTotal.put(chargeItem, pack.getGpuNum() * (replicas));
                            }
                        }
                        cpuTotal += pack.getCpuNum() * (replicas);
                        memoryTotal += pack.getMemoryNum() * (replicas);
                    }
                }
            }
        }
        Specification<Service> serviceSpec = (Specification<Service>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            // A service counts when its current deploy record has a status from 1 to 5, and its
            // package is added once, with no replica or instance factor.
            lstPredicates.add(cb.or(
                    cb.equal(root.get("current").get("status"), 1),
                    cb.equal(root.get("current").get("status"), 2),
                    cb.equal(root.get("current").get("status"), 3),
                    cb.equal(root.get("current").get("status"), 4),
                    cb.equal(root.get("current").get("status"), 5)
                    ));
            lstPredicates.add(cb.equal(root.get("department"), dep));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Service> services = serviceRepository.findAll(serviceSpec);
        if (services != null && services.size() > 0) {
            for (Service service: services) {
                PricePackage pack = service.getCurrent().getPack();
                gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum();
                if (pack.getGpuNum() != null) {
                    String chargeItem = pack.getGpu().getChargeItem();
                    if (gpuTypeTotal.get(chargeItem) != null) {
                        Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                        gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum());
                    } else {
                        gpuTypeTotal.put(chargeItem, pack.getGpuNum());
                    }
                }
                cpuTotal += pack.getCpuNum();
                memoryTotal += pack.getMemoryNum();
            }
        }
        Specification<Experiment> experimentSpec = (Specification<Experiment>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            // Experiments with status 0, 1 or 4 add the package of their job version.
            lstPredicates.add(cb.or(
                    cb.equal(root.get("status"), 0),
                    cb.equal(root.get("status"), 1),
                    cb.equal(root.get("status"), 4)
            ));
            lstPredicates.add(cb.equal(root.get("department"), dep));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Experiment> experiments = experimentRepository.findAll(experimentSpec);
        if (experiments != null && experiments.size() > 0) {
            for (Experiment experiment: experiments) {
                PricePackage pack = experiment.getJobVersion().getPack();
                Integer replicas = experiment.getJobVersion().getReplicas();
                gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum();
                if (pack.getGpuNum() != null) {
                    String chargeItem = pack.getGpu().getChargeItem();
                    if (gpuTypeTotal.get(chargeItem) != null) {
                        Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                        gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum() * replicas);
                    } else {
                        gpuTypeTotal.put(chargeItem, pack.getGpuNum() * replicas);
                    }
                }
                cpuTotal += pack.getCpuNum();
                memoryTotal += pack.getMemoryNum();
            }
        }
        // Only storage with status 1 adds its capacity; the total is shown in GB.
        Specification<Storage> storageSpec = (Specification<Storage>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            lstPredicates.add(cb.equal(root.get("status"), 1));
            lstPredicates.add(cb.equal(root.get("department").get("id"), depId));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Storage> storages = storageRepository.findAll(storageSpec);
        if (storages != null && storages.size() > 0) {
            for (Storage storage: storages) {
                storageTotal += storage.getCapacity();
            }
        }

        // The totals go back as text: CPU as a plain number, GPUs followed by the localized unit
        // word, and memory and storage followed by "GB".
        res.setCpuTotal(cpuTotal + "");
        res.setGpuTotal(gpuTotal + messageUtil.getMessage("msg.gpu.piece"));
        res.setGpuTypeTotal(gpuTypeTotal);
        res.setMemoryTotal(memoryTotal + "GB");
        res.setStorageTotal(storageTotal + "GB");
        res.setList(list);
        res.setCode(Constants.SC_OK);

        return res;
    }

    /**
     * Lists the non-deleted environments of the session team, with an optional search over GUID,
     * name and the creator's username and name, and an optional status filter. It needs a session
     * user who is a member of that team. timeSort 1 orders oldest first; anything else orders
     * newest first.
     */
    @ApiOperation(value = "团队资源统计-环境列表(过期)")
    @Transactional
    @RequestMapping(value = "/api/dep/info/resource/list", method = RequestMethod.POST)
    public ListResultResponse<ResourceModel> depInfoResourceList(@RequestBody @Valid DepResourceInfoRequest dto) {
        ListResultResponse<ResourceModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user, dep);
        if (depOwner == null) {
            return res;
        }
        Specification<Resource> spec = new Specification<Resource>() {

            // The predicates are kept in a field of the anonymous Specification, which is built
            // for this request and used by one findAll.
            final List<Predicate> predicates = new ArrayList<>(4);

            @Override
            public Predicate toPredicate(Root<Resource> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                predicates.add(cb.equal(root.get("department").get("id"), depId));
                predicates.add(cb.equal(root.get("deleted"), 0));
                // The search term is put between % signs for LIKE without trimming, and any one of
                // the four fields may match.
                if (dto.getSearch() != null) {
                    final List<Predicate> predicateList = new ArrayList<>();
                    predicateList.add(cb.like(root.get("guid"), "%" + dto.getSearch() + "%"));
                    predicateList.add(cb.like(root.get("name"), "%" + dto.getSearch() + "%"));
                    predicateList.add(cb.like(root.get("user").get("username"), "%" + dto.getSearch() + "%"));
                    predicateList.add(cb.like(root.get("user").get("name"), "%" + dto.getSearch() + "%"));
                    final Predicate[] p = new Predicate[predicateList.size()];
                    predicates.add(cb.or(predicateList.toArray(p)));
                }
                if (dto.getStatus() != null) {
                    predicates.add(cb.equal(root.get("status"), dto.getStatus()));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        List<Resource> resources = resourceRepository.findAll(spec);
        if (dto.getTimeSort() != null && dto.getTimeSort() == 1) {
            resources.sort(Comparator.comparing(BaseEntity::getCreatedAt));
        } else {
            resources.sort((first, second) -> {
                return second.getCreatedAt().compareTo(first.getCreatedAt());
            });
        }
        if (resources.size() > 0) {
            List<ResourceModel> models = new ArrayList<>(resources.size());
            for (Resource resource : resources) {
                ResourceModel model = new ResourceModel();
                model.setId(resource.getId());
                model.setName(resource.getName());
                model.setImage(resource.getImage());
                model.setStatus(resource.getStatus());
                model.setCreatedAt(resource.getCreatedAt());
                model.setAuditedAt(resource.getAuditedAt());
                model.setPackageType(resource.getPackageType());
                model.setReclaimedAt(resource.getReclaimedAt());
                model.setStartedAt(resource.getStartedAt());
                model.setSeq(resource.getGuid().substring(0, 12));
                model.setRemark(resource.getRemark());
                model.setUserId(resource.getUser().getId());
                model.setUsername(resource.getUser().getUsername());
                model.setFullName(resource.getUser().getName() == null ? resource.getUser().getUsername() : resource.getUser().getName());
                PricePackage pack = resource.getPack();
                PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
                if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
                    packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
                }
                model.setPack(packageInfoModel);
                model.setCost(pack.getCost());
                // Only environments with package type 0 get lastAt, the latest cost time found in
                // the materials records.
                if (resource.getPackageType() != null && resource.getPackageType() == 0) {
                    Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
                    if (null != latestCostTime) {
                        model.setLastAt(latestCostTime);
                    }
                }

                // creatorQuited is 1 when the creator no longer has a membership in this team, so
                // the client can show items left behind by former members.
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(resource.getUser(), dep);
                if (depUsers != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }

                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    /**
     * Lists the session team's non-deleted jobs with the same search, status filter, membership
     * check and time order as depInfoResourceList; each entry describes the job's current version.
     */
    @ApiOperation(value = "团队资源统计-任务列表(过期)")
    @Transactional
    @RequestMapping(value = "/api/dep/info/job/list", method = RequestMethod.POST)
    public ListResultResponse<JobModel> depInfoJobList(@RequestBody @Valid DepResourceInfoRequest dto) {
        ListResultResponse<JobModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user, dep);
        if (depOwner == null) {
            return res;
        }
        Specification<Job> spec = new Specification<Job>() {

            final List<Predicate> predicates = new ArrayList<>(4);

            @Override
            public Predicate toPredicate(Root<Job> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                predicates.add(cb.equal(root.get("department"), dep));
                predicates.add(cb.equal(root.get("deleted"), 0));
                if (dto.getSearch() != null) {
                    final List<Predicate> predicateList = new ArrayList<>();
                    predicateList.add(cb.like(root.get("guid"), "%" + dto.getSearch() + "%"));
                    predicateList.add(cb.like(root.get("name"), "%" + dto.getSearch() + "%"));
                    predicateList.add(cb.like(root.get("user").get("username"), "%" + dto.getSearch() + "%"));
                    predicateList.add(cb.like(root.get("user").get("name"), "%" + dto.getSearch() + "%"));
                    final Predicate[] p = new Predicate[predicateList.size()];
                    predicates.add(cb.or(predicateList.toArray(p)));
                }
                if (dto.getStatus() != null) {
                    predicates.add(cb.equal(root.get("status"), dto.getStatus()));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        List<Job> jobs = jobRepository.findAll(spec);
        if (dto.getTimeSort() != null && dto.getTimeSort() == 1) {
            jobs.sort(Comparator.comparing(BaseEntity::getCreatedAt));
        } else {
            jobs.sort((first, second) -> {
                return second.getCreatedAt().compareTo(first.getCreatedAt());
            });
        }
        List<JobModel> models = new ArrayList<JobModel>(jobs.size());
        if (jobs.size() > 0) {
            for (Job job : jobs) {
                JobModel model = new JobModel();
                model.setId(job.getId());
                model.setName(job.getName());
                JobVersion current = job.getCurrent();
                model.setStatus(current.getStatus());
                // Only the part of the image after the last "/" is shown, so "a/b/c:1" becomes
                // "c:1".
                model.setImage(current.getImage().substring(current.getImage().lastIndexOf("/") + 1));
                model.setCreateTime(job.getCreatedAt());
                // Training time runs from the start to the stop time when that is later, otherwise
                // to now; a start at 10:00:00 and a stop at 10:01:30 give 90 seconds for
                // TimeUtil.duration.
                if (current.getStatus() > 0 && null != current.getStartedAt()) {
                    model.setTrainBegin(current.getStartedAt());
                    long second = (null != current.getStopAt() && current.getStopAt().after(current.getStartedAt())) ? current.getStopAt().getTime() :
                            System.currentTimeMillis();
                    second = (second - current.getStartedAt().getTime()) / 1000;
                    model.setTrainTime(TimeUtil.duration(second));
                }
                model.setPrice(current.getPack().getCost());
                model.setRemark(current.getRemark());
                model.setSeq(current.getGuid().substring(0, 12));
                model.setUserId(job.getUser().getId());
                model.setUsername(job.getUser().getUsername());
                model.setFullName(job.getUser().getName() == null ? job.getUser().getUsername() : job.getUser().getName());
                PricePackage pack = current.getPack();
                PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
                if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
                    packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
                }
                model.setPack(packageInfoModel);

                // Marks jobs whose creator has left the team, in the same way as the environment
                // list.
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(job.getUser(), dep);
                if (depUsers != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }

                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    /**
     * Returns all permissions, except those that findAllExceptAdmin("*") leaves out, with a
     * selected flag for a team. The team's own permissions get 1 and the others 0; only types
     * other than -1 whose top code the organization allows are listed. Names are localized by the
     * Accept-Language header, and the list is sorted by the orders field.
     */
    @ApiOperation(value = "团队-权限列表")
    @Transactional
    @RequestMapping(value = "/api/dep/permission/{id}", method = RequestMethod.GET)
    public ListResultResponse<PermissionModel> getDepPermissions(@ApiParam(value = "团队id") @PathVariable(value = "id") Long id, HttpServletRequest request) {
        ListResultResponse<PermissionModel> res = new ListResultResponse<>();
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            return res;
        }
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(id);
        List<Permission> permissionSelects = department.getPermissions();

        List<Permission> permissions = permissionRepository.findAllExceptAdmin("*");
        if (permissions != null && permissions.size() > 0) {
            // removeAll relies on Permission.equals to drop the team's permissions, so they are
            // listed only once, in the selected loop.
            permissions.removeAll(permissionSelects);
        }
        Organization organization = department.getOrgConfig().getOrganization();

        //按语言拼接权限
        String language = "zh";
        String header = request.getHeader("Accept-Language");
        if (header != null && header.startsWith("en")) {
            language = "en";
        }
        List<String> orgPermissionCodes = new ArrayList<>();
        orgPermissionCodes.add("consumer");
        orgPermissionCodes.add("info");
        orgPermissionCodes.add("set");
        if (null != organization.getOrganizationPermission()) {
            for (Permission p : organization.getOrganizationPermission()) {
                orgPermissionCodes.add(p.getPermission().replace("member:", ""));
            }
        }

        List<PermissionModel> list = new ArrayList<>();
        for (Permission p : permissions) {
            String pp = p.getPermission().replace("member:", "");
            if (pp.contains(":")) {
                pp = pp.substring(0, pp.indexOf(":"));
            }
            if (p.getType() != -1 && orgPermissionCodes.contains(pp)) {
                PermissionModel model = BeanMapper.map(p, PermissionModel.class);

                String pName;
                if (StringUtils.isJson(p.getName())) {
                    JSONObject jsonObject = JSONObject.fromObject(p.getName());
                    pName = jsonObject.get(language).toString();
                } else {
                    pName = p.getName();
                }

                model.setName(pName);
                model.setSelected(0);
                list.add(model);
            }
        }
        for (Permission p : permissionSelects) {
            String pp = p.getPermission().replace("member:", "");
            if (pp.contains(":")) {
                pp = pp.substring(0, pp.indexOf(":"));
            }
            if (p.getType() != -1 && orgPermissionCodes.contains(pp)) {
                PermissionModel model = BeanMapper.map(p, PermissionModel.class);
                String pName;
                if (StringUtils.isJson(p.getName())) {
                    JSONObject jsonObject = JSONObject.fromObject(p.getName());
                    pName = jsonObject.get(language).toString();
                } else {
                    pName = p.getName();
                }

                model.setName(pName);
                model.setSelected(1);
                list.add(model);
            }
        }
        list.sort(Comparator.comparing(PermissionModel::getOrders));
        res.setList(list);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Replaces a team's permissions; only a type-1 member may do it. The new set is the requested
     * ids that exist plus the team's current "member:" permissions, so this call changes only the
     * non-member permissions.
     */
    @ApiOperation(value = "团队-管理权限")
    @Transactional
    @RequestMapping(value = "/api/dep/permission/allot", method = RequestMethod.POST)
    public ResultResponse allotDepPermission(@Valid @RequestBody AllotDepPermissionRequest dto, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getDepId());
        if (department == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // getDepUserLevel reads a caller without a membership as 3, so non-members are refused
        // here as well.
        if (getDepUserLevel(userRepository.findOne(userId), department) != 1) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        List<Long> permissionSelects = dto.getPermissionSelects();
        List<Permission> depPermissions = new ArrayList<>();
        for (int i = 0; i < permissionSelects.size(); i++) {
            Long permissionId = permissionSelects.get(i);
            Permission permission = permissionRepository.findOne(permissionId);
            if (permission != null) {
                depPermissions.add(permission);
            }
        }
        // Current "member:" permissions are carried into the new list unless the request already
        // contains them.
        List<Permission> departmentPermissions = department.getPermissions();
        for (Permission dp : departmentPermissions) {
            if (dp.getPermission().startsWith("member:")) {
                if (!depPermissions.contains(dp)) {
                    depPermissions.add(dp);
                }
            }
        }
        department.setPermissions(depPermissions);
        orgConfigDepartmentRepository.save(department);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Resets a team's DepPermission rows for member rights; type-1 and type-2 members may do it.
     * It first deletes the team's rows for every permission whose text contains "member:", then
     * adds one row for each requested id that has none yet.
     */
    @ApiOperation(value = "团队-成员权限管理")
    @Transactional
    @RequestMapping(value = "/api/dep/member/permission/allot", method = RequestMethod.POST)
    public ResultResponse allotDepMemberPermission(@Valid @RequestBody AllotDepPermissionRequest dto, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getDepId());
        if (department == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Integer callerLevel = getDepUserLevel(userRepository.findOne(userId), department);
        if (callerLevel != 1 && callerLevel != 2) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // The LIKE pattern "%member:%" matches "member:" anywhere in the permission text.
        List<Permission> memberPerissions = permissionRepository.findByPermissionLike("%member:%");
        for (Permission p : memberPerissions) {
            DepPermission depPermission = depPermissionRepository.findByDepartmentAndPermission(department, p);
            if (depPermission != null) {
                depPermissionRepository.delete(depPermission);
            }
        }
        // The requested ids are not filtered to member permissions here; each one gets a row if it
        // does not have one yet.
        List<Long> permissionSelects = dto.getPermissionSelects();
        for (int i = 0; i < permissionSelects.size(); i++) {
            Long permissionId = permissionSelects.get(i);
            Permission permission = permissionRepository.findOne(permissionId);
            DepPermission depPermission = depPermissionRepository.findByDepartmentAndPermission(department, permission);
            if (depPermission == null) {
                depPermission = new DepPermission();
                depPermission.setDepartment(department);
                depPermission.setPermission(permission);
                depPermissionRepository.save(depPermission);
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Renames a team and replaces its description; it needs the "info:group" right on the team and
     * rejects an empty name. The description is taken as sent, so sending none clears it.
     */
    @ApiOperation(value = "团队-基础设置")
    @Transactional
    @RequestMapping(value = "/api/dep/base/alter", method = RequestMethod.POST)
    public ResultResponse alterDepBase(@Valid @RequestBody DepBaseRequest dto) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(dto.getDepId());
        if (!isDepPermission("info:group", dep.getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (dto.getDepName() == null || dto.getDepName().isEmpty()) {
            res.setMessage(messageUtil.getMessage("msg.account.department.name.empty"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        dep.setName(dto.getDepName());
        dep.setDescription(dto.getDescription());

        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 账户组更新资源配额
     *
     * @param dto : 更新资源配额参数
     * @return ResultResponse
     */
    @ApiOperation("团队-更新资源配置(套餐)")
    @Transactional
    @RequestMapping(value = "/api/dep/allocation/allot", method = RequestMethod.POST)
    public ResultResponse allotAllocation(@Valid @RequestBody DepAllocationRequest dto) {
        // Replaces a team's package links for one domain. It needs the "set:pack" and
        // "set:resource" rights and a domain that is not deleted. Links without a domain and links
        // for this domain are deleted, and one link is saved for each requested package. A missing
        // quota row is created with -1 for member storage, CPU and memory and -1 for each GPU
        // type.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
        if (department == null) {
            res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (!isDepPermission("set:pack", department.getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long domainId = dto.getDomainId();
        if (domainId == null) {
            res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (!isDepPermission("set:resource", department.getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Organization org = department.getOrgConfig().getOrganization();
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
        // Links with no domain are removed whichever domain the request names; links to other
        // domains are left alone.
        List<OrgConfigDepPackage> groupProducts = orgConfigDepPackageRepository.findByDepartmentAndDomain(department, null);
        orgConfigDepPackageRepository.delete(groupProducts);
        groupProducts = orgConfigDepPackageRepository.findByDepartmentAndDomain(department, domain);
        orgConfigDepPackageRepository.delete(groupProducts);
        List<Long> packages = dto.getPackageSelects();
        for (Long id : packages) {
            PricePackage aPackage = pricePackageRepository.findOne(id);
            OrgConfigDepPackage accountGroupPackage = new OrgConfigDepPackage();
            accountGroupPackage.setDepartment(department);
            accountGroupPackage.setPricePackage(aPackage);
            accountGroupPackage.setDomain(domain);
            orgConfigDepPackageRepository.save(accountGroupPackage);
        }
        if (depQuotas == null) {
            depQuotas = new DepQuotas();
            depQuotas.setOrganization(org);
            depQuotas.setDepartment(department);
            depQuotas.setDomain(domain);
            depQuotas.setUserStorage(-1);
            depQuotas.setCpuQuota(-1);
            // GPU types are the distinct charge items of price rows with type 1 in the domain; the
            // new row gets -1 for each of them as a JSON map.
            List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
            List<String> gpuType = new ArrayList<>();
            Map<String, Integer> depGpu = new HashMap<>();
            for (Price price : priceGpuList) {
                if (!gpuType.contains(price.getChargeItem())) {
                    gpuType.add(price.getChargeItem());
                }
            }
            for (String s : gpuType) {
                depGpu.put(s, -1);
            }
            depQuotas.setGpuQuota(JSONObject.fromObject(depGpu).toString());
            depQuotas.setMemoryQuota(-1);
            depQuotasRepository.save(depQuotas);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @ApiOperation("团队-更新资源配置(资源配额设置)")
    @Transactional
    @RequestMapping(value = "/api/dep/quota/allot", method = RequestMethod.POST)
    public ResultResponse allotAllocationQuota(@Valid @RequestBody DepAllocationQuotaRequest dto,
                                               HttpServletRequest request) {
        // Sets a team's storage, CPU, memory, harbor storage and per-type GPU limits for one
        // domain. A limit may be neither below what the team already uses nor above what the
        // organization has left plus the team's current share. If any limit shrinks, every member
        // quota of the team in that domain is deleted. A missing quota row is created first with
        // every value at -1.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);

        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
        if (department == null) {
            res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Long domainId = dto.getDomainId();

        if (domainId == null) {
            res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (!isDepPermission("set:resource", department.getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        //查询集群配额
        Organization org = department.getOrgConfig().getOrganization();
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
        Map<String, Integer> orgGpu = new HashMap<>();
        Map<String, Integer> depGpu = new HashMap<>();
        Double depCpuBuild = 0.0;
        Double depMemoryBuild = 0.0;
        Map<String, Integer> depGpuBuild = new HashMap<>();
        //查询GPU种类
        List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
        // The GPU types come from the price list, so the quota maps below follow whatever the
        // domain currently prices.
        List<String> gpuType = new ArrayList<>();
        for (Price price : priceGpuList) {
            if (!gpuType.contains(price.getChargeItem()))
                gpuType.add(price.getChargeItem());
        }
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        // Without an organization quota row every GPU type is unlimited; the build count of each
        // type starts at 0.
        for (String s : gpuType) {
            if (null == orgQuotas) {
                orgGpu.put(s, -1);
            }
            depGpuBuild.put(s, 0);
        }
        Integer orgCapacity, orgCpu, orgMemory, orgHarborStorage;
        if (null == orgQuotas) {
            orgCapacity = -1;
            orgCpu = -1;
            orgMemory = -1;
            orgHarborStorage = -1;
        } else {
            // A missing organization storage value counts as 0 in this method, while missing CPU,
            // memory and harbor values count as -1.
            orgCapacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage().intValue() : 0;
            orgCpu = orgQuotas.getCpuQuota() != null ? orgQuotas.getCpuQuota().intValue() : -1;
            orgMemory = orgQuotas.getMemoryQuota() != null ? orgQuotas.getMemoryQuota().intValue() : -1;
            orgHarborStorage = orgQuotas.getHarborStorage() != null ? orgQuotas.getHarborStorage().intValue() : -1;
            // The stored GPU map is brought in line with the current types: keys no longer priced
            // are removed and new types are added as -1, so {"A":4,"B":2} with types A and C
            // becomes {"A":4,"C":-1}.
            orgGpu = (Map<String, Integer>) JSON.parse(orgQuotas.getGpuQuota());
            if (null == orgGpu || orgGpu.isEmpty()) {
                orgGpu = new HashMap<>();
                for (String s : gpuType) {
                    orgGpu.put(s, -1);
                }
            } else {
                List<String> keySetList = new ArrayList<String>(orgGpu.keySet());
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        orgGpu.remove(keySetList.get(i));
                    }
                }
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        orgGpu.put(s, -1);
                    }
                }
            }
        }
        Integer depCapacity;
        // A new quota row starts with every limit at -1 and is saved at once, so the range math
        // below has a row to work with.
        if (null == depQuotas) {
            depCapacity = -1;
            depQuotas = new DepQuotas();
            depQuotas.setOrganization(org);
            depQuotas.setDepartment(department);
            depQuotas.setDomain(domain);
            depQuotas.setUserStorage(-1);
            depQuotas.setStorage(-1);
            depQuotas.setCpuQuota(-1);
            Map<String, Integer> depGpuNew = new HashMap<>();
            for (Price price : priceGpuList) {
                if (!gpuType.contains(price.getChargeItem()))
                    gpuType.add(price.getChargeItem());
            }
            for (String s : gpuType) {
                depGpuNew.put(s, -1);
            }
            depQuotas.setGpuQuota(JSONObject.fromObject(depGpuNew).toString());
            depQuotas.setMemoryQuota(-1);
            depQuotas.setHarborStorage(-1);
            depQuotasRepository.save(depQuotas);
        } else {
            // An existing row's GPU map is reconciled against the current types in the same way as
            // the organization's map.
            depCapacity = depQuotas.getStorage() != null ? depQuotas.getStorage().intValue() : -1;
            if (!StringUtils.isEmpty(depQuotas.getGpuQuota()))
                depGpu = (Map<String, Integer>) (JSON.parse(depQuotas.getGpuQuota()));
            if (null == depGpu || depGpu.isEmpty()) {
                depGpu = new HashMap<>();
                for (String s : gpuType) {
                    depGpu.put(s, -1);
                }
            } else {
                List<String> keySetList = new ArrayList<String>(depGpu.keySet());
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        depGpu.remove(keySetList.get(i));
                    }
                }
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        depGpu.put(s, -1);
                    }
                }
            }
        }

        //查询存储配额
        Integer storageAllocated = depQuotasRepository.sumOrgAllocated(org, domainId);
        // storageAllocated is the storage held by all the organization's teams in the domain, this
        // team included; storageBuild is what this team's volumes already take.
        if (null == storageAllocated) {
            storageAllocated = 0;
        }
        Integer storageBuild = storageRepository.sumQuotaAllocatedByDepIdAndStatusInAndDomain(dto.getGroupId(), domain);
        if (storageBuild == null) {
            storageBuild = 0;
        }

        // Organization 1000, allocated 700 of which this team holds 200: 1000 - 700 + 200 = 500,
        // capped at 1000, and raised to the build of 150 if needed, so 500. A team at -1 gets 1000
        // - 700 = 300.
        Integer capacity;
        if (orgCapacity == -1)
            capacity = -1;
        else {
            if (depCapacity == -1)
                capacity = Math.max(orgCapacity - storageAllocated, 0);
            else
                capacity = Math.max(orgCapacity - storageAllocated + depCapacity, 0);
            capacity = Math.min(orgCapacity, capacity);
            capacity = Math.max(capacity, storageBuild);
        }
        // A storage value left out becomes -1. When both the request and the capacity are limited,
        // a value below -1 or above the capacity is refused.
        Integer storage = (dto.getStorage() == null) ? -1 : dto.getStorage().intValue();
        if (storage != -1 && capacity != -1) {
            if (storage < -1 || storage > capacity) {
                res.setMessage(messageUtil.getMessage("msg.dep.storage.capacity.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        }

        // Even without a capacity limit, a storage value must not be below the space the team's
        // volumes already use.
        if (storage != -1 && storage < storageBuild) {
            res.setMessage(messageUtil.getMessage("msg.dep.storage.capacity.less"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // Concatenating with "" turns a null into "null", so this test is always true; a null
        // value is then skipped by the null check before the comparison.
        if (!StringUtils.isEmpty(dto.getCpu() + "")) {
            // CPU, memory and harbor storage below -1 are refused here with only a message; the
            // upper bounds are checked further down.
            if (dto.getCpu() != null && dto.getCpu() < -1) {
                res.setMessage(messageUtil.getMessage("msg.dep.cpu.error"));
                return res;
            }
        }
        if (!StringUtils.isEmpty(dto.getMemory() + "")) {
            if (dto.getMemory() != null && dto.getMemory() < -1) {
                res.setMessage(messageUtil.getMessage("msg.dep.memory.error"));
                return res;
            }
        }
        if (!StringUtils.isEmpty(dto.getHarborStorage() + "")) {
            if (dto.getHarborStorage() != null && dto.getHarborStorage() < -1) {
                res.setMessage(messageUtil.getMessage("msg.dep.harborstorage.error"));
                return res;
            }
        }
        // Every GPU value in the request must be -1 or more.
        if (dto.getGpu() != null && !dto.getGpu().isEmpty()) {
            for (String key : dto.getGpu().keySet()) {
                if (dto.getGpu().get(key) < -1) {
                    res.setMessage(messageUtil.getMessage("msg.dep.gpu.error"));
                    return res;
                }
            }
        }

        // Build totals add the packages of the team's live environments times their replicas, jobs
        // by the current version times its replicas, and services times their instance count.
        List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(department.getId(), domain);
        for (Resource r : resources) {
            if (r.getPack().getCpuNum() != null) {
                depCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
            }
            if (r.getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
            }
            if (r.getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getPack().getGpu().getChargeItem(), r.getPack().getGpuNum() * r.getReplicas(), Integer::sum);
            }
        }
        List<Job> jobs = jobRepository.findBuildByDepAndDomain(department, domain);
        for (Job r : jobs) {
            if (r.getCurrent().getPack().getCpuNum() != null) {
                depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
            }
            if (r.getCurrent().getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
            }
            if (r.getCurrent().getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getCurrent().getPack().getGpu().getChargeItem(), r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas(), Integer::sum);
            }
        }
        List<Service> services = serviceRepository.findBuildByDepAndDomain(department, domain);
        for (Service r : services) {
            if (r.getCurrent().getPack().getCpuNum() != null) {
                depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
            }
            if (r.getCurrent().getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
            }
            if (r.getCurrent().getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getCurrent().getPack().getGpu().getChargeItem(), r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance(), Integer::sum);
            }
        }

        // These sums cover every team of the organization in the domain, this team included, and
        // are read as 0 when null.
        Integer cpuAllocated = depQuotasRepository.sumOrgCpuAllocated(org, domainId);
        if (null == cpuAllocated) {
            cpuAllocated = 0;
        }
        Integer memoryAllocated = depQuotasRepository.sumOrgMemoryAllocated(org, domainId);
        if (null == memoryAllocated) {
            memoryAllocated = 0;
        }

        Integer harborStorageAllocated = depQuotasRepository.sumOrgharborStorageAllocated(org, domainId);
        if (null == harborStorageAllocated) {
            harborStorageAllocated = 0;
        }

        //查询所有同级别团队的资源配额
        List<OrgConfig> orgConfigs = org.getOrgConfigs();
        // The first org config of level 1 is the one whose teams are compared below.
        OrgConfig orgConfig = null;
        for (OrgConfig c : orgConfigs) {
            if (c.getLevel() == 1) {
                orgConfig = c;
                break;
            }
        }
        List<Long> depIds = orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);
        List<DepQuotas> depQuotasList = depQuotasRepository.findByDepartmentIdInAndDomain(depIds, domain);
        // For each GPU type with a positive organization limit, other teams' positive shares are
        // taken off, never going below 0: with 8 and two other teams at 3 and 4, the range becomes
        // 5 and then 1.
        for (int i = 0; i < gpuType.size(); i++) {
            String gpuSpe = gpuType.get(i);
            if (null != orgGpu.get(gpuSpe) && orgGpu.get(gpuSpe) > 0) {
                for (int j = 0; j < depQuotasList.size(); j++) {
                    if (!depQuotasList.get(j).getDepartment().getId().equals(department.getId())) {
                        Map<String, Integer> split = (Map<String, Integer>) JSON.parse(depQuotasList.get(j).getGpuQuota());
                        if (split != null) {
                            Integer num = split.get(gpuSpe);
                            if (null != num && num > 0) {
                                orgGpu.put(gpuSpe, orgGpu.get(gpuSpe) - num >= 0 ? orgGpu.get(gpuSpe) - num : 0);
                            }
                        }
                    }
                }
            }
        }
        Integer cpuRange = -1, memoryRange = -1, harborStorageRange = -1;
        // The remaining amount is the organization limit minus what has been allocated, never
        // below 0; when the team already holds a positive share it is added back. CPU 64 with 40
        // allocated, 10 of them this team's, gives 24 and then 34.
        if (orgCpu != -1) cpuRange = Math.max(orgCpu - cpuAllocated, 0);
        if (orgMemory != -1) memoryRange = Math.max(orgMemory - memoryAllocated, 0);
        if (orgHarborStorage != -1)
            harborStorageRange = Math.max(orgHarborStorage - harborStorageAllocated, 0);
        if (depQuotas.getCpuQuota() == null || depQuotas.getCpuQuota() == -1 || depQuotas.getCpuQuota() <= 0) {
        } else if (cpuRange == -1) {

        } else {
            cpuRange = Math.max(orgCpu - cpuAllocated + depQuotas.getCpuQuota(), 0);
        }
        if (depQuotas.getMemoryQuota() == null || depQuotas.getMemoryQuota() == -1 || depQuotas.getMemoryQuota() <= 0) {

        } else if (memoryRange == -1) {

        } else {
            memoryRange = Math.max(orgMemory - memoryAllocated + depQuotas.getMemoryQuota(), 0);
        }
        if (depQuotas.getHarborStorage() == null || depQuotas.getHarborStorage() == -1
                || depQuotas.getHarborStorage() <= 0) {

        } else if (harborStorageRange == -1) {

        } else {
            harborStorageRange = Math.max(orgHarborStorage - harborStorageAllocated + depQuotas.getHarborStorage(), 0);
        }
        // A CPU value of -1 or none skips both checks; otherwise it must be at least the CPU
        // already in use and, when the range is limited, at most that range.
        if (dto.getCpu() != null && dto.getCpu() != -1) {
            if (dto.getCpu() < depCpuBuild) {
                res.setMessage(messageUtil.getMessage("msg.dep.cpu.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            } else if (cpuRange != -1) {
                if (dto.getCpu() > cpuRange) {
                    res.setMessage(messageUtil.getMessage("msg.dep.cpu.error"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
        }
        if (dto.getMemory() != null && dto.getMemory() != -1) {
            if (dto.getMemory() < depMemoryBuild) {
                res.setMessage(messageUtil.getMessage("msg.dep.memory.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            } else if (memoryRange != -1) {
                if (dto.getMemory() > memoryRange) {
                    res.setMessage(messageUtil.getMessage("msg.dep.memory.error"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
        }
        // The harbor build is the space the team's harbor projects take in this domain; the
        // request may not go below it or above the harbor range.
        Integer depHarborStorageBuild = harborProjectRepository.sumHarborStorageByDepAndDomain(dto.getGroupId(), domainId);
        if (dto.getHarborStorage() != null && dto.getHarborStorage() != -1) {
            if (dto.getHarborStorage() < depHarborStorageBuild) {
                res.setMessage(messageUtil.getMessage("msg.dep.harborstorage.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            } else if (harborStorageRange != -1) {
                if (dto.getHarborStorage() > harborStorageRange) {
                    res.setMessage(messageUtil.getMessage("msg.dep.harborstorage.error"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
        }
        // A GPU value of -1 is not checked; any other value must be at least that type's build and
        // at most what the organization has left for that type.
        Map<String, Integer> gpu = dto.getGpu();
        if (null != gpu) {
            for (String key : gpu.keySet()) {
                if (gpu.get(key) != -1) {
                    if ((null != depGpuBuild.get(key) && depGpuBuild.get(key) != -1
                            && gpu.get(key) < depGpuBuild.get(key)) || (
                            orgGpu.get(key) != null && orgGpu.get(key) != -1 && gpu.get(key) > orgGpu.get(key))) {
                        res.setMessage(messageUtil.getMessage("msg.dep.gpu.error"));
                        res.setCode(Constants.SC_MSG);
                        return res;
                    }
                }
            }
        }
        // Shrink is set if any limited request is below the team's current value. Missing storage,
        // CPU, memory or GPU values in the request are skipped here.
        Integer shrink = 0;
        if (depQuotas.getStorage() != null && dto.getStorage() != null && dto.getStorage() != -1) {
            if (dto.getStorage() < depQuotas.getStorage())
                shrink = 1;
        }
        if (depQuotas.getCpuQuota() != null && dto.getCpu() != null && dto.getCpu() != -1) {
            if (dto.getCpu() < depQuotas.getCpuQuota())
                shrink = 1;
        }
        if (depQuotas.getMemoryQuota() != null && dto.getMemory() != null && dto.getMemory() != -1) {
            if (dto.getMemory() < depQuotas.getMemoryQuota())
                shrink = 1;
        }
        if (!StringUtils.isEmpty(depQuotas.getGpuQuota())) {
            Map<String, Integer> depGpuQuotas = (Map<String, Integer>) JSON.parse(depQuotas.getGpuQuota());
            for (String key : depGpuQuotas.keySet()) {
                if (depGpuQuotas.get(key) != null && gpu != null && gpu.get(key) != null && gpu.get(key) != -1 && gpu.get(key) < depGpuQuotas.get(key)) {
                    shrink = 1;
                }
            }
        }
        // When any limit shrinks, every DepUserQuotas row of the team in this domain is deleted,
        // so no member keeps a share larger than the new team limit.
        if (shrink == 1) {
            List<DepUserQuotas> userQuotas = depUserQuotasRepository.findByDepartmentAndDomain(department, domain);
            depUserQuotasRepository.delete(userQuotas);
        }
        // Storage is saved as the normalized value (-1 when left out), while CPU, memory and
        // harbor storage are saved exactly as sent, and the GPU map is stored as JSON.
        depQuotas.setStorage(storage);
        depQuotas.setCpuQuota(dto.getCpu());
        depQuotas.setMemoryQuota(dto.getMemory());
        depQuotas.setGpuQuota(JSONObject.fromObject(gpu).toString());
        depQuotas.setHarborStorage(dto.getHarborStorage());
        res.setCode(Constants.SC_OK);
        return res;
    }


	/**
	 * Sets how many environments, jobs, model services and automl experiments each member of a
	 * team may have in one domain. It needs the "set:quantity" and "set:resource" rights and a
	 * domain that is not deleted. Values left out become -1. The checks run only when at least one
	 * of the first three counts is not -1.
	 */
	@ApiOperation(value = "团队-更新资源配置-环境数量（成员）", notes = "v3.3修改，接口传参-新增参数automlCount")
	@Transactional
	@RequestMapping(value = "/api/dep/allocation/allot/count", method = RequestMethod.POST)
	public ResultResponse allotAllocationCount(@Valid @RequestBody DepAllocationCountRequest dto) {
		ResultResponse res = new ResultResponse();
		res.setCode(Constants.SC_ERROR);
		OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
		//团队不存在
		if (department == null) {
			res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		//判断用户权限：
		if(!isDepPermission("set:quantity", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//获取资源池信息
		Long domainId = dto.getDomainId();
		if(domainId == null){
			res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
		if(null == domain){
			res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//判断用户权限：
		if(!isDepPermission("set:resource", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		Organization org = department.getOrgConfig().getOrganization();
		DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
		OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);

		//未设置的项目按-1处理
		Integer orgResourceCount;
		// Organization limits that are left out count as -1, and the upper-bound checks below skip
		// any -1 limit.
		Integer orgJobCount;
		Integer orgModelCount;
		if(null == orgQuotas){
			orgResourceCount = -1;
			orgJobCount = -1;
			orgModelCount = -1;
		}else{
			orgResourceCount = orgQuotas.getResourceCount() != null? orgQuotas.getResourceCount():-1;
			orgJobCount = orgQuotas.getJobCount() != null? orgQuotas.getJobCount():-1;
			orgModelCount = orgQuotas.getModelCount() != null? orgQuotas.getModelCount():-1;
		}

		Integer resourceCount = dto.getResourceCount() == null? -1:dto.getResourceCount();
		Integer jobCount = dto.getJobCount() == null? -1:dto.getJobCount();
		Integer modelCount = dto.getModelCount() == null? -1:dto.getModelCount();
		Integer automlount = dto.getAutomlCount() == null? -1:dto.getAutomlCount();

		//环境、任务、模型数量均为-1时不做校验
		if(resourceCount != -1 || jobCount != -1 || modelCount != -1){
			// Once checks run, all four counts must be 0 or more, so resourceCount 5 with jobCount
			// -1 is refused. Each of the first three must also stay within the organization's
			// limit when that limit is set.
			if(resourceCount < 0||
					(resourceCount > orgResourceCount && orgResourceCount != -1)||
					jobCount < 0||
					(jobCount > orgJobCount && orgJobCount != -1) ||
					modelCount < 0||
					(modelCount> orgModelCount && orgModelCount != -1) ||
					automlount < 0){
				res.setMessage(messageUtil.getMessage("msg.dep.resource.count.error"));
				res.setCode(Constants.SC_MSG);
				return res;
			}
			//判断申请的资源数量是否低于已使用数量
			List<User> usersList = depUsersRepository.findUserByDep(department);
			// Limits apply to each member, so they are compared with the highest count that any
			// one member has: with members at 3 and 7 environments, a resourceCount of 6 is
			// refused.
			Integer maxResourceUsed = 0;
			Integer maxJobUsed = 0;
			Integer maxModelUsed = 0;
			Integer maxAutomlUsed = 0;
			for(User u:usersList) {
				Integer resourceUsed = resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(department.getId(), 0, domain, u);
				Integer jobUsed = jobRepository.countByDepartmentAndDeletedAndDomainAndUser(department, 0, domain, u);
				Integer modelUsed = serviceRepository.countByDepartmentAndDeletedAndDomainAndUser(department, 0, domain, u);
				Integer automlUsed = experimentRepository.countByDepartmentAndDeletedAndDomainAndUser(department, 0, domain, u);
				maxResourceUsed = Math.max(maxResourceUsed, resourceUsed);
				maxJobUsed  = Math.max(maxJobUsed, jobUsed);
				maxModelUsed  = Math.max(maxModelUsed, modelUsed);
				maxAutomlUsed  = Math.max(maxAutomlUsed, automlUsed);
			}
			if (
				(resourceCount < maxResourceUsed) ||
						(jobCount < maxJobUsed) ||
						(modelCount < maxModelUsed) ||
						(automlount < maxAutomlUsed)){
				res.setMessage(messageUtil.getMessage("msg.dep.resource.count.less"));
				res.setCode(Constants.SC_MSG);
				return res;
			}
		}
		// A new quota row gets only its links and member storage -1 before the counts are set; the
		// transaction writes the counts at commit.
		if(depQuotas == null){
			depQuotas = new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(department);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			depQuotasRepository.save(depQuotas);
		}

		depQuotas.setResourceCount(resourceCount);
		depQuotas.setJobCount(jobCount);
		depQuotas.setModelCount(modelCount);
		depQuotas.setAutomlCount(automlount);
		res.setCode(Constants.SC_OK);
		return res;
	}
    
	@ApiOperation(value = "团队-更新资源配置-环境时长（成员）", notes = "v3.3修改，接口传参-新增参数automlTime")
	@Transactional
	@RequestMapping(value = "/api/dep/allocation/allot/time", method = RequestMethod.POST)
	public ResultResponse allotAllocationTime(@Valid @RequestBody DepAllocationTimeRequest dto) {
		// Sets how many hours of environments, jobs, model services and automl each member may
		// use, and resets timeStart to now, so the schedule methods count usage from this moment.
		// Values left out become -1. Hour limits for environments, jobs or models are refused
		// while the team has non-deleted environments with package type 0 in the domain.
		ResultResponse res = new ResultResponse();
		res.setCode(Constants.SC_ERROR);
		OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
		//团队不存在
		if (department == null) {
			res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		//判断用户权限：
		if (!isDepPermission("set:duration",department.getId())){
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		//获取资源池信息
		Long domainId = dto.getDomainId();
		if(domainId == null){
			res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
		if(null == domain){
			res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//判断用户权限：
		if(!isDepPermission("set:resource", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		// The count covers environments with package type 0 in this domain, and null is read as 0.
		Integer count = resourceRepository.countByDepIdAndDeletedAndDomainAndPackageType(department.getId(), 0, domainId, 0);
		if (count == null) {
			count = 0;
		}
		//未传的时长按-1处理
		Double resourceTime =  dto.getResourceTime() == null? -1:dto.getResourceTime();
		Double jobTime =  dto.getJobTime() == null? -1:dto.getJobTime();
		Double modelTime = dto.getModelTime() == null? -1:dto.getModelTime();
		Double automlTime = dto.getAutomlTime() == null ? -1:dto.getAutomlTime();

		//若时长传入全部-1，则不做环境是否存在判断
		if(!(resourceTime == -1 && jobTime == -1 && modelTime == -1) && count > 0){
			// The automl value is not part of this check; only the first three hour values matter
			// when deciding to refuse.
			res.setMessage(messageUtil.getMessage("msg.dep.resource.prepay.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		// Once any value is set, all four, automl included, must be 0 or more.
		if(resourceTime != -1 || jobTime != -1 || modelTime != -1 || automlTime != -1){
			if(resourceTime < 0 || jobTime < 0 || modelTime < 0 || automlTime < 0){
				res.setMessage(messageUtil.getMessage("msg.dep.resource.time.error"));
				res.setCode(Constants.SC_MSG);
				return res;
			}
		}

		Organization org = department.getOrgConfig().getOrganization();
		DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
		if(depQuotas == null){
			depQuotas = new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(department);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			depQuotasRepository.save(depQuotas);
		}

		// timeStart is converted to seconds by the schedule methods and by overviewQuota, so every
		// usage sum restarts from this call.
		depQuotas.setTimeStart(new Date());
		depQuotas.setResourceTime(resourceTime);
		depQuotas.setJobTime(jobTime);
		depQuotas.setModelTime(modelTime);
		depQuotas.setAutomlTime(automlTime);
		res.setCode(Constants.SC_OK);
		return res;
	}

	@ApiOperation("团队-更新资源配置-成员存储")
	@Transactional
	@RequestMapping(value = "/api/dep/allocation/allot/storage", method = RequestMethod.POST)
	public ResultResponse allotAllocation(@Valid @RequestBody DepAllocationUserStorageRequest dto) {
		// Sets how much storage each member of a team may use in one domain. It needs the
		// "set:resource" right and a domain that is not deleted. A value left out or -1 becomes
		// -1; any other value may not be above the team's storage unless the team's storage is -1.
		ResultResponse res = new ResultResponse();
		res.setCode(Constants.SC_ERROR);
		OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
		//团队不存在
		if (department == null) {
			res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//获取资源池信息
		Long domainId = dto.getDomainId();
		if(domainId == null){
			res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
		if(null == domain){
			res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//判断用户权限：
		//需要从团队中获取组织
		Organization org = department.getOrgConfig().getOrganization();
		if(!isDepPermission("set:resource", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
		if(depQuotas == null){
			depQuotas = new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(department);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			// saveAndFlush returns the managed row, which the checks and changes below then work
			// on.
			depQuotas = depQuotasRepository.saveAndFlush(depQuotas);
		}

		//判断数据的正确性
		if(null != dto.getUserStorage() && dto.getUserStorage() != -1){
			// With team storage 100, a member value of 120 is refused and 80 is accepted; with
			// team storage -1 any value passes.
			Integer depStorage = depQuotas.getStorage();
			Integer storage = dto.getUserStorage();
			if(storage != -1 &&
					(depStorage != -1) &&
					(storage < -1 ||
							storage > depStorage )){
				res.setMessage(messageUtil.getMessage("msg.dep.storage.capacity.error"));
				res.setCode(Constants.SC_MSG);
				return res;
			}

			depQuotas.setUserStorage(dto.getUserStorage());

		}else{
			depQuotas.setUserStorage(-1);
		}

		res.setCode(Constants.SC_OK);
		return res;
	}

    @ApiOperation(value = "团队-资源配置详情", notes = "v3.3修改，返回新增参数automlCount，automlTime；" +
            "3.5修改，新增返回数据标注套餐")
    @Transactional
    @RequestMapping(value = "/api/dep/package/allocation", method = RequestMethod.POST)
    public DepAllocationResponse depAllocation(@Valid @RequestBody DomainDepRequest requestDto) {
        // Gathers everything the allocation screen needs for a team and domain: the packages on
        // offer and those already selected, the organization's limits, the team's limits, the
        // remaining ranges and the current use. Its side effects are to delete team package links
        // that the organization no longer offers and to create a quota row full of -1 values when
        // none exists.
        DepAllocationResponse res = new DepAllocationResponse();
        List<PackageModel> packageSelects = new ArrayList<>();
        res.setCode(Constants.SC_ERROR);
        User user = userRepository.findOne(ShiroUtils.getUserId());
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(requestDto.getDepId());

        Domain domain = domainRepository.findByIdAndDeleted(requestDto.getDomainId(), 0);
        Organization org = dep.getOrgConfig().getOrganization();

        List<PricePackage> allPackage = new ArrayList<>();
        List<PricePackage> allResources = org.getResourcePricePackage();
        List<PricePackage> allK8sJobs = org.getJobPricePackage();
        List<PricePackage> allServices = org.getModelPricePackage();
        List<PricePackage> allAnnotations = org.getAnnotationPackage();

        allPackage.addAll(allResources);
        allPackage.addAll(allK8sJobs);
        allPackage.addAll(allServices);
        allPackage.addAll(allAnnotations);
        // distinct() relies on PricePackage.equals, so a package that appears in several of the
        // organization's lists is offered once.
        allPackage = allPackage.stream().distinct().collect(Collectors.toList());
        //套餐的domain和想要的domain不一样，去掉
        for (int i = allPackage.size() - 1; i >= 0; i--) {
            // Walking backwards lets remove drop packages bound to another domain, or to none,
            // without skipping the next element.
            PricePackage pricePackage = allPackage.get(i);
            if (pricePackage.getDomain() == null || pricePackage.getDomain().getId().equals(requestDto.getDomainId()) == false) {
                allPackage.remove(pricePackage);
            }
        }
        List<OrgConfigDepPackage> orgConfigdepPackages = dep.getOrgConfigdepPackages();
        if (orgConfigdepPackages != null && orgConfigdepPackages.size() > 0) {
            // A team link to another domain's package only removes that package from the offer. A
            // link to a package the organization no longer offers is deleted. Otherwise the
            // package moves from the offer to the selected list, if it is live and has status 1.
            for (OrgConfigDepPackage p : orgConfigdepPackages) {
                PricePackage pricePackage = p.getPricePackage();
                if (pricePackage.getDomain() == null || pricePackage.getDomain().getId().equals(requestDto.getDomainId()) == false) {
                    allPackage.remove(pricePackage);
                    continue;
                }
                if (allPackage.contains(pricePackage) == false) {
                    OrgConfigDepPackage depPackage = orgConfigDepPackageRepository.findTopByDepartmentAndPricePackageAndDomain(dep, pricePackage, domain);
                    if (depPackage != null) {
                        orgConfigDepPackageRepository.delete(depPackage);
                    }
                } else {
                    //部门已配置的机构套餐，以部门配置为准，去掉
                    allPackage.remove(pricePackage);
                    if (pricePackage.getDeleted() != 1 && pricePackage.getStatus() == 1) {
                        PackageModel pack = BeanMapper.map(pricePackage, PackageModel.class);
                        packageSelects.add(pack);
                    }
                }
            }
        }
        // What is left in allPackage are the organization's packages in this domain that the team
        // has not selected.
        List<PackageModel> packages = BeanMapper.mapList(allPackage, PricePackage.class, PackageModel.class);
        //倒序排列时间最新的优先展示
        packages.sort((a1, a2) -> a2.getCreatedAt().compareTo(a1.getCreatedAt()));
        packageSelects.sort((a1, a2) -> a2.getCreatedAt().compareTo(a1.getCreatedAt()));
        res.setPackages(packages);
        res.setPackageSelects(packageSelects);

        //团队配额
        Integer capacity;
        Integer userStorage = -1;
        Map<String, Integer> orgGpu = new HashMap<>();
        Integer orgCapacity;
        Integer orgResourceCount;
        Integer orgJobCount;
        Integer orgModelCount;
        Integer orgCpu;
        Integer orgMemory;
        //组织HarborStorage
        Integer orgHarborStorage;
        //团队配额
        Integer depCapacity;
        Integer depCpu = -1;
        Integer depMemory = -1;
        Map<String, Integer> depGpu = new HashMap<>();
        Integer depResourceAllocated;
        Integer depJobAllocated;
        Integer depModelAllocated;
        //团队自动化建模量/时配额
        Integer depAutomlAllocated;
        Double resourceTime;
        Double jobTime;
        Double modelTime;
        Double automlTime;
        //团队配额使用情况
        Double depCpuBuild = 0.0;
        Double depMemoryBuild = 0.0;
        Map<String, Integer> depGpuBuild = new HashMap<>();
        Integer cpuRange;
        Integer memoryRange;
        Integer harborStorageRange;
        Integer depHarborStorage;

        // GPU types are the distinct charge items priced with type 1 in the domain, the same way
        // the quota endpoint builds them.
        List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
        //获取gpu类型
        List<String> gpuType = new ArrayList<>();
        for (Price price : priceGpuList) {
            if (!gpuType.contains(price.getChargeItem())) {
                gpuType.add(price.getChargeItem());
            }
        }

        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, requestDto.getDomainId());

        for (String s : gpuType) {
            if (null == orgQuotas) {
                orgGpu.put(s, -1);
            }
            depGpuBuild.put(s, 0);
        }
        if (null == orgQuotas) {
            orgCapacity = -1;
            orgResourceCount = -1;
            orgJobCount = -1;
            orgModelCount = -1;
            orgCpu = -1;
            orgMemory = -1;
            orgHarborStorage = -1;
        } else {
            // As in the quota endpoint, a missing organization storage value shows as 0 and other
            // missing values as -1.
            orgCapacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage() : 0;
            orgResourceCount = orgQuotas.getResourceCount() != null ? orgQuotas.getResourceCount() : -1;
            orgJobCount = orgQuotas.getJobCount() != null ? orgQuotas.getJobCount() : -1;
            orgModelCount = orgQuotas.getModelCount() != null ? orgQuotas.getModelCount() : -1;
            orgCpu = orgQuotas.getCpuQuota() != null ? orgQuotas.getCpuQuota() : -1;
            orgMemory = orgQuotas.getMemoryQuota() != null ? orgQuotas.getMemoryQuota() : -1;
            orgHarborStorage = orgQuotas.getHarborStorage() != null ? orgQuotas.getHarborStorage() : -1;
            orgGpu = (Map<String, Integer>) JSON.parse(orgQuotas.getGpuQuota());
            if (null == orgGpu || orgGpu.isEmpty()) {
                orgGpu = new HashMap<>();
                for (String s : gpuType) {
                    orgGpu.put(s, -1);
                }
            } else {
                //去掉定价中已没有的GPU类型
                List<String> keySetList = new ArrayList<>(orgGpu.keySet());
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        orgGpu.remove(keySetList.get(i));
                    }
                }
                //新增的GPU类型配额默认值-1
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        orgGpu.put(s, -1);
                    }
                }
            }
        }
        res.setOrgStorage(orgCapacity);
        res.setOrgCpu(orgCpu);
        res.setOrgMemory(orgMemory);
        res.setOrgGpu(orgGpu);
        res.setOrgHarborStorage(orgHarborStorage);

        //已分配的团队存储配额
        Integer storageAllocated = depQuotasRepository.sumOrgAllocated(org, requestDto.getDomainId());
        if (null == storageAllocated) {
            storageAllocated = 0;
        }
        Integer storageBuild;
        // storageBuild is the storage the team's volumes take; both capacity formulas below never
        // go below it.
        storageBuild = storageRepository.sumQuotaAllocatedByDepIdAndStatusInAndDomain(requestDto.getDepId(), domain);
        if (storageBuild == null) {
            storageBuild = 0;
        }
        res.setStorageBuild(storageBuild);
        List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(), domain);
        for (Resource r : resources) {
            if (r.getPack().getCpuNum() != null) {
                depCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
            }
            if (r.getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
            }
            if (r.getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getPack().getGpu().getChargeItem(), r.getPack().getGpuNum() * r.getReplicas(), Integer::sum);
            }
        }
        List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep, domain);
        for (Job r : jobs) {
            if (r.getCurrent().getPack().getCpuNum() != null) {
                depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
            }
            if (r.getCurrent().getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
            }
            if (r.getCurrent().getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getCurrent().getPack().getGpu().getChargeItem(), r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas(), Integer::sum);
            }
        }
        List<Service> services = serviceRepository.findBuildByDepAndDomain(dep, domain);
        for (Service r : services) {
            if (r.getCurrent().getPack().getCpuNum() != null) {
                depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
            }
            if (r.getCurrent().getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
            }
            if (r.getCurrent().getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getCurrent().getPack().getGpu().getChargeItem(), r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance(), Integer::sum);
            }
        }

        // Annotations add their package values once, with no replica factor, while the other kinds
        // are multiplied.
        List<Annotation> annotations = annotationRepository.findBuildByDepAndDomain(dep, domain);
        for (Annotation r : annotations) {
            if (r.getPack().getCpuNum() != null) {
                depCpuBuild += r.getPack().getCpuNum();
            }
            if (r.getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getPack().getMemoryNum();
            }
            if (r.getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getPack().getGpu().getChargeItem(), r.getPack().getGpuNum(), Integer::sum);
            }
        }
        // The harbor build is returned as it is; this method does not read a null as 0.
        Integer depHarborStorageBuild = harborProjectRepository.sumHarborStorageByDepAndDomain(requestDto.getDepId(), requestDto.getDomainId());

        //根据配置动态计算团队配额已经分配出去的
        Integer cpuAllocated = depQuotasRepository.sumOrgCpuAllocated(org, requestDto.getDomainId());
        if (null == cpuAllocated) {
            cpuAllocated = 0;
        }
        Integer memoryAllocated = depQuotasRepository.sumOrgMemoryAllocated(org, requestDto.getDomainId());
        if (null == memoryAllocated) {
            memoryAllocated = 0;
        }
        //harbor存储空间分配
        Integer harborStorageAllocated = depQuotasRepository.sumOrgharborStorageAllocated(org, requestDto.getDomainId());
        if (null == harborStorageAllocated) {
            harborStorageAllocated = 0;
        }
        List<OrgConfig> orgConfigs = org.getOrgConfigs();
        OrgConfig orgConfig = null;
        for (OrgConfig c : orgConfigs) {
            if (c.getLevel() == 1) {
                orgConfig = c;
                break;
            }
        }
        List<Long> depIds = orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);
        List<DepQuotas> depQuotasList = depQuotasRepository.findByDepartmentIdInAndDomain(depIds, domain);
        // For each GPU type with a positive organization limit, the range shown is worked out from
        // that limit and the positive shares held by other teams; this team's own row is skipped.
        for (int i = 0; i < gpuType.size(); i++) {
            String gpuSpe = gpuType.get(i);
            //处理-1问题
            if (!StringUtils.isEmpty(String.valueOf(orgGpu.get(gpuSpe))) && 0 < Integer.valueOf(String.valueOf(orgGpu.get(gpuSpe)))) {
                Integer orgGpuValue = Integer.valueOf(String.valueOf(orgGpu.get(gpuSpe)));
                for (int j = 0; j < depQuotasList.size(); j++) {
                    if (depQuotasList.get(j).getDepartment().getId().equals(dep.getId())) {
                        continue;
                    } else {
                        Map<String, Integer> split = (Map<String, Integer>) JSON.parse(depQuotasList.get(j).getGpuQuota());
                        if (split == null) {
                            continue;
                        }
                        Integer num = split.get(gpuSpe);
                        if (null == num || num <= 0) {
                            continue;
                        }
                        //去总配额已分配的剩余GPU
                        orgGpu.put(gpuSpe, (orgGpuValue - num) >= 0 ? (orgGpuValue - num) : 0);
                        if (depGpu.get(gpuSpe) != null && depGpu.get(gpuSpe) > 0) {
                            orgGpu.put(gpuSpe, (orgGpuValue - num + depGpu.get(gpuSpe)) >= 0 ? orgGpuValue - num + depGpu.get(gpuSpe) : 0);
                        }
                    }
                }
            }
        }

        // A missing quota row is created with -1 in every count, hour, storage, CPU, memory,
        // harbor and GPU field and saved, so later calls find it.
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, requestDto.getDomainId());
        if (null == depQuotas) {
            depQuotas = new DepQuotas();
            depQuotas.setStorage(-1);
            depQuotas.setUserStorage(-1);
            depQuotas.setOrganization(org);
            depQuotas.setDepartment(dep);
            Domain d = domainRepository.findByIdAndDeleted(requestDto.getDomainId(), 0);
            depQuotas.setDomain(d);
            //新增团队ResourceCount值
            depQuotas.setResourceCount(-1);
            depQuotas.setJobCount(-1);
            depQuotas.setModelCount(-1);
            depQuotas.setResourceTime(-1.0);
            depQuotas.setJobTime(-1.0);
            depQuotas.setModelTime(-1.0);
            depQuotas.setUserStorage(-1);
            depQuotas.setCpuQuota(-1);
            depQuotas.setMemoryQuota(-1);
            //新增团队automl量/时配额
            depQuotas.setAutomlCount(-1);
            depQuotas.setAutomlTime(-1.0);
            Map<String, Integer> cpuQuota = new HashMap<String, Integer>();
            for (String s : gpuType) {
                cpuQuota.put(s, -1);
            }
            depQuotas.setGpuQuota(JSONObject.fromObject(cpuQuota).toString());
            depQuotas.setHarborStorage(-1);
            //harbor默认配额-1
            depQuotasRepository.save(depQuotas);
            depCapacity = depQuotas.getStorage();
            depResourceAllocated = -1;
            depJobAllocated = -1;
            depModelAllocated = -1;
            depAutomlAllocated = -1;
            resourceTime = -1.0;
            jobTime = -1.0;
            modelTime = -1.0;
            automlTime = -1.0;
            // For a new row, capacity is the organization's storage minus what is allocated, never
            // below 0, capped at the organization's value and raised to the build: 1000 with 700
            // allocated and a build of 150 gives 300.
            if (orgCapacity == -1) {
                capacity = -1;
            } else {
                capacity = (orgCapacity - storageAllocated) > 0 ? (orgCapacity - storageAllocated) : 0;
                capacity = Math.min(orgCapacity, capacity);
                //如果capacity小于build则需等于build
                capacity = Math.max(capacity, storageBuild);
            }
            res.setCapacity(capacity);


            //harbor配额-1
            depHarborStorage = -1;
        } else {
            depCapacity = depQuotas.getStorage() != null ? depQuotas.getStorage() : -1;
            depResourceAllocated = depQuotas.getResourceCount() != null ? depQuotas.getResourceCount() : -1;
            depJobAllocated = depQuotas.getJobCount() != null ? depQuotas.getJobCount() : -1;
            depModelAllocated = depQuotas.getModelCount() != null ? depQuotas.getModelCount() : -1;
            depAutomlAllocated = depQuotas.getAutomlCount() != null ? depQuotas.getAutomlCount() : -1;
            resourceTime = depQuotas.getResourceTime() != null ? depQuotas.getResourceTime() : -1;
            jobTime = depQuotas.getJobTime() != null ? depQuotas.getJobTime() : -1;
            modelTime = depQuotas.getModelTime() != null ? depQuotas.getModelTime() : -1;
            automlTime = depQuotas.getAutomlTime() != null ? depQuotas.getAutomlTime() : -1;
            // An existing row with storage 200 adds it back: 1000 - 700 + 200 = 500. A team at -1
            // gets the plain remainder, 300.
            if (orgCapacity == -1) {
                capacity = -1;
            } else {
                if (depCapacity == -1) {
                    capacity = ((orgCapacity - storageAllocated) > 0) ? (orgCapacity - storageAllocated) : 0;
                } else {
                    capacity = (orgCapacity - storageAllocated + depCapacity) > 0 ? (orgCapacity - storageAllocated + depCapacity) : 0;
                }
                capacity = Math.min(orgCapacity, capacity);
                //如果capacity小于build则需等于build
                capacity = Math.max(capacity, storageBuild);
            }
            res.setCapacity(capacity);
            userStorage = depQuotas.getUserStorage() != null ? depQuotas.getUserStorage() : -1;
            depCpu = depQuotas.getCpuQuota() != null ? depQuotas.getCpuQuota() : -1;
            depMemory = depQuotas.getMemoryQuota() != null ? depQuotas.getMemoryQuota() : -1;
            depHarborStorage = depQuotas.getHarborStorage() != null ? depQuotas.getHarborStorage() : -1;
            if (!StringUtils.isEmpty(depQuotas.getGpuQuota())) {
                depGpu = (Map<String, Integer>) JSON.parse(depQuotas.getGpuQuota());
            }
            if (null == depGpu || depGpu.isEmpty()) {
                depGpu = new HashMap<>();
                for (String s : gpuType) {
                    depGpu.put(s, -1);
                }
            } else {
                //去掉定价中已没有的GPU类型
                List<String> keySetList = new ArrayList<>(depGpu.keySet());
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        depGpu.remove(keySetList.get(i));
                    }
                }
                //新增的GPU类型配额默认值-1
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        depGpu.put(s, -1);
                    }
                }
            }
        }
        res.setStorage(depCapacity);
        res.setUserStorage(userStorage);
        res.setResourceCount(depResourceAllocated);
        res.setJobCount(depJobAllocated);
        res.setModelCount(depModelAllocated);
        res.setResourceTime(resourceTime);
        res.setJobTime(jobTime);
        res.setModelTime(modelTime);
        res.setAutomlCount(depAutomlAllocated);
        res.setAutomlTime(automlTime);

        //团队建模量范围
        res.setResourceCountRange(orgResourceCount);
        res.setJobCountRange(orgJobCount);
        res.setModelCountRange(orgModelCount);

        //具体相减返回，需要判断
        cpuRange = -1;
        memoryRange = -1;
        harborStorageRange = -1;
        // Organization CPU 64 with 40 allocated gives 24; if the team holds 10, the range becomes
        // 34. Memory and harbor follow the same rule, and -1 stays -1.
        if (orgCpu != -1) {
            cpuRange = (orgCpu - cpuAllocated) > 0 ? (orgCpu - cpuAllocated) : 0;
            //包括团队配额
            if (depCpu != -1) {
                cpuRange = (orgCpu - cpuAllocated + depCpu) > 0 ? (orgCpu - cpuAllocated + depCpu) : 0;
            }
        }
        if (orgMemory != -1) {
            memoryRange = (orgMemory - memoryAllocated) > 0 ? (orgMemory - memoryAllocated) : 0;
            if (depMemory != -1) {
                memoryRange = (orgMemory - memoryAllocated + depMemory) > 0 ? (orgMemory - memoryAllocated + depMemory) : 0;
            }
        }
        if (orgHarborStorage != -1) {
            harborStorageRange = (orgHarborStorage - harborStorageAllocated) > 0 ? (orgHarborStorage - harborStorageAllocated) : 0;
            if (depHarborStorage != -1) {
                harborStorageRange = (orgHarborStorage - harborStorageAllocated + depHarborStorage) > 0 ? (orgHarborStorage - harborStorageAllocated + depHarborStorage) : 0;
            }
        }
        res.setCpuRange(cpuRange);
        res.setMemoryRange(memoryRange);
        res.setGpuRange(orgGpu);
        res.setHarborStorageRange(harborStorageRange);

        // The build totals are kept as doubles while adding up and are cut to whole numbers here.
        res.setCpuBuild(new Double(depCpuBuild).intValue());
        res.setMemoryBuild(new Double(depMemoryBuild).intValue());
        res.setGpuBuild(depGpuBuild);
        res.setHarborStorageBuild(depHarborStorageBuild);

        res.setCpu(depCpu);
        res.setMemory(depMemory);
        res.setGpu(depGpu);
        res.setHarborStorage(depHarborStorage);

        res.setCode(Constants.SC_OK);
        return res;
    }

	// GET /api/org/info — organization configuration for the current user
	@ApiOperation(value = "组织信息")
	@Transactional
	@RequestMapping(value = "/api/org/info", method = RequestMethod.GET)
	public OrgInfoResponse orgInfo() {
		// Returns the caller's organization: status, id and name, plus the short GUID and the
		// three level labels when the organization is not forbidden.
		OrgInfoResponse res = new OrgInfoResponse();
		res.setCode(Constants.SC_ERROR);

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		if (user == null) {
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}

		Organization organization = user.getOrganization();
		if (organization == null) {
			// A user without an organization gets one here, so the response always describes an
			// organization.
			organization = accountService.createOrg(user);
		}

		res.setOrgStatus(organization.getStatus());
		res.setId(organization.getId());
		res.setName(organization.getName());
		// A forbidden organization (status 0) returns SC_OK with only status, id and name; the
		// GUID and labels are left out.
		if (organization.getStatus() != null && organization.getStatus() == 0) {
			res.setCode(Constants.SC_OK);
			return res;
		} else {
			res.setGuid(organization.getGuid().substring(0, 12));
		}

		List<OrgConfig> orgConfigs = organization.getOrgConfigs();
		for (OrgConfig configs : orgConfigs) {
			switch (configs.getLevel()) {
				case 1 -> res.setDepartment(configs.getName());
				case 2 -> res.setDepartmentManager(configs.getName());
				case 3 -> res.setDepartmentMember(configs.getName());
			}
		}

		res.setCode(Constants.SC_OK);
		return res;
	}

	// POST /api/org/info/alter — update organization name / level labels
	@ApiOperation(value = "组织信息修改")
	@Transactional
	@RequestMapping(value = "/api/org/info/alter", method = RequestMethod.POST)
	public OrgInfoResponse alterOrgInfo(@Valid @RequestBody OrgInfoRequest dto, HttpServletRequest request) {
		// The request context resolves message keys with the locale of this request; it supplies
		// the default labels below.
		RequestContext context = new RequestContext(request);
		OrgInfoResponse res = new OrgInfoResponse();
		res.setCode(Constants.SC_ERROR);

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		if (user == null) {
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}

		// A name is refused when another non-deleted organization already uses it, unless it
		// equals the current name of the organization given by dto id.
		Organization oldOrg = organizationRepository.findOne(dto.getId());
		Organization organization = organizationRepository.findTopByNameAndDeleted(dto.getName(), 0);
		if (organization != null && !oldOrg.getName().equals(dto.getName())) {
			res.setMessage(messageUtil.getMessage("msg.org.name.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		// Empty labels fall back to the localized defaults for team, admin and member.
		String department = dto.getDepartment();
		if (department == null || department.isEmpty()) {
			department = context.getMessage("msg.dep");
		}
		String departmentManager = dto.getDepartmentManager();
		if (departmentManager == null || departmentManager.isEmpty()) {
			departmentManager = context.getMessage("msg.admin");
		}
		String departmentMember = dto.getDepartmentMember();
		if (departmentMember == null || departmentMember.isEmpty()) {
			departmentMember = context.getMessage("msg.member");
		}

		// The new name and labels are written to the caller's own organization, and the
		// transaction stores them at commit.
		organization = user.getOrganization();
		organization.setName(dto.getName());
		List<OrgConfig> orgConfigs = organization.getOrgConfigs();
		for (OrgConfig configs : orgConfigs) {
			switch (configs.getLevel()) {
				case 1 -> configs.setName(department);
				case 2 -> configs.setName(departmentManager);
				case 3 -> configs.setName(departmentMember);
			}
		}
		organization.setUpdatedAt(new Date());
		organization.setUpdater(user.getUsername());

		res.setCode(Constants.SC_OK);
		return res;
	}

	// POST /api/overview/payment — daily payments of the month and the previous day's total
	@ApiOperation(value = "总览-费用中心(昨日及所在月消费)")
	@Transactional(readOnly = true)
	@RequestMapping(value = "/api/overview/payment", method = RequestMethod.POST)
	@ResponseBody
	public ListPaymentResultResponse<OverviewPaymentModel> getUserPayment(@Valid @RequestBody DateRequest requestDto) {
		// Returns one total per day for the month containing the requested day, plus the total of
		// the day before that day. With a team id the payments are those of that team in the
		// session domain, and members below type 2 see only their own; without one, the whole
		// organization's payments count. A team id of -1 returns SC_OK with no data.
		ListPaymentResultResponse<OverviewPaymentModel> res = new ListPaymentResultResponse<>();
		List<OverviewPaymentModel> dtoList = new ArrayList<>();

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		Long depId = ShiroUtils.getDepartmentId();
		Domain domain = domainRepository.findByIdAndDeleted(ShiroUtils.getDomain(), 0);
		Organization organization = user.getOrganization();
		// A forbidden organization returns the empty response without a code.
		if (organization.getStatus() != null && organization.getStatus() == 0) {
			return res;
		}

		// Without a session team the caller counts as 3, so any team filter also limits payments
		// to the caller's own.
		Integer level = 3;
		if (depId != null) {
			OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
			level = getDepUserLevel(user, dep);
		}

		if (requestDto.getDepId() != null && requestDto.getDepId() == -1) {
			res.setCode(Constants.SC_OK);
			return res;
		}

		Date day = requestDto.getDay();
		if (day == null) {
			day = new Date();
		}
		// sTime is the first day of the month and days its length, so a 30-day month yields 30
		// entries in order.
		Date sTime = TimeUtil.getFirstDayDateOfMonth(day);
		Integer days = TimeUtil.getDaysOfMonth(day);

		Calendar calendar = Calendar.getInstance();
		final Integer finalLevel = level;
		// One Calendar is moved to each day in turn; the specification reads it when findAll runs
		// in the same pass, so each query covers from the start to the end of that day.
		for (int i = 0; i < days; i++) {
			calendar.setTime(sTime);
			calendar.add(Calendar.DATE, i);
			Specification<Payment> spec = (Root<Payment> root, CriteriaQuery<?> query, CriteriaBuilder cb) -> {
				Join<Payment, Materials> join = root.join("material", JoinType.INNER);

				List<Predicate> lstPredicates = new ArrayList<>();
				if (requestDto.getDepId() != null && requestDto.getDepId() != -1) {
					lstPredicates.add(cb.equal(join.get("department").get("id"), requestDto.getDepId()));
					lstPredicates.add(cb.equal(join.get("domain"), domain));
					if (finalLevel == 3) {
						lstPredicates.add(cb.equal(join.get("user"), user));
					}
				} else {
					lstPredicates.add(cb.equal(join.get("organization"), organization));
				}

				lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(calendar.getTime())));
				lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(calendar.getTime())));
				Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
				query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
				return null;
			};
			// Each day's sum is rounded to four decimals through the same format-and-parse step
			// that chooseDep uses.
			Double money = 0.00;
			List<Payment> userPaymentList = paymentRepository.findAll(spec);
			if (userPaymentList != null && userPaymentList.size() > 0) {
				for (Payment payment : userPaymentList) {
					money += payment.getMoney();
				}
			}
			DecimalFormat df = new DecimalFormat("0.0000");
			OverviewPaymentModel dto = new OverviewPaymentModel();
			dto.setPaymentDate(TimeUtil.startOfDay(calendar.getTime()));
			dto.setMoney(Double.valueOf(df.format(money)));
			dtoList.add(dto);
		}
		// The balance field holds the payments of the day before the requested day (or before
		// today), filtered the same way as the daily entries.
		calendar.setTime(day);
		calendar.add(Calendar.DATE, -1);
		Date finalDay = calendar.getTime();
		Specification<Payment> spec = (Root<Payment> root, CriteriaQuery<?> query, CriteriaBuilder cb) -> {
			Join<Payment, Materials> join = root.join("material", JoinType.INNER);

			List<Predicate> lstPredicates = new ArrayList<>();
			if (requestDto.getDepId() != null && requestDto.getDepId() != -1) {
				lstPredicates.add(cb.equal(join.get("department").get("id"), requestDto.getDepId()));
				lstPredicates.add(cb.equal(join.get("domain"), domain));
				if (finalLevel == 3) {
					lstPredicates.add(cb.equal(join.get("user"), user));
				}
			} else {
				lstPredicates.add(cb.equal(join.get("organization"), organization));
			}

			lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(finalDay)));
			lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(finalDay)));
			Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
			query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
			return null;
		};
		List<Payment> userPaymentList = paymentRepository.findAll(spec);
		Double blance = 0.00;
		if (userPaymentList != null && userPaymentList.size() > 0) {
			for (Payment payment : userPaymentList) {
				blance += payment.getMoney();
			}
		}

		DecimalFormat df = new DecimalFormat("0.0000");
		res.setBalance(Double.valueOf(df.format(blance)));

		res.setList(dtoList);

		res.setCode(Constants.SC_OK);
		return res;
	}

	// GET /api/dep/info/{id} — department details by id
	@ApiOperation(value = "部门详情")
	@Transactional
	@RequestMapping(value = "/api/dep/info/{id}", method = RequestMethod.GET)
	public DepInfoResponse depInfo(@ApiParam("部门id") @PathVariable(value = "id") Long id) {
		// Returns a team's details: name, description, short GUID, admin, creation time,
		// organization labels and member counts. It needs only a session user; no team right is
		// checked.
		DepInfoResponse res = new DepInfoResponse();
		res.setCode(Constants.SC_ERROR);

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		if (user == null) {
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}

		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(id);
		res.setDepId(dep.getId());
		res.setDepName(dep.getName());
		res.setDescription(dep.getDescription());
		res.setGuid(dep.getGuid().substring(0, 12));

		// The admin is the first type-1 member found; without one, username and name stay empty.
		DepUsers depUsersAdmin = depUsersRepository.findTopByDepartmentAndType(dep, 1);
		if (depUsersAdmin != null) {
			User depAdmin = depUsersAdmin.getUser();
			res.setUsername(depAdmin.getUsername());
			res.setName(depAdmin.getName() == null ? depAdmin.getUsername() : depAdmin.getName());
		}
		// Enabled counts memberships with state 1 and disabled those with state -1, both only for
		// accounts with status 1, state 1 and deleted 0; memberNum is their sum, so other states
		// are not counted.
		Integer enabledNum = depUsersRepository.countByDepartmentAndUserStatusAndUserStateAndUserDeletedAndState(dep, 1, 1, 0, 1);
		res.setEnabledNum(enabledNum);
		Integer disabledNum = depUsersRepository.countByDepartmentAndUserStatusAndUserStateAndUserDeletedAndState(dep, 1, 1, 0, -1);
		res.setDisabledNum(disabledNum);
		Integer consumersNum = enabledNum + disabledNum;
		res.setMemberNum(consumersNum);
		res.setCreatedAt(dep.getCreatedAt());
		Organization organization = dep.getOrgConfig().getOrganization();
		List<OrgConfig> orgConfigs = organization.getOrgConfigs();
		for (OrgConfig configs : orgConfigs) {
			switch (configs.getLevel()) {
				case 1 -> res.setDepartment(configs.getName());
				case 2 -> res.setDepartmentManager(configs.getName());
				case 3 -> res.setDepartmentMember(configs.getName());
			}
		}

		res.setCode(Constants.SC_OK);
		return res;
	}

	/**
	 * Shows limits against current use for the session team and domain. A type-3 caller gets
	 * entries for count and hour limits with their own usage, and CPU, memory, storage and
	 * per-type GPU limits taken from their own quota, else the team's, else the organization's.
	 * Other callers, including non-members, see team-wide use against the team's limit or else the
	 * organization's. Missing team and organization quota rows are created and saved.
	 */
	@ApiOperation(value = "总览-配额使用和资源配置",notes = "v3.3新增")
	@Transactional
	@RequestMapping(value="/api/dep/overview/quota",method=RequestMethod.GET)
	public DepOverviewResponse overviewQuota(){
		DepOverviewResponse res=new DepOverviewResponse();
		res.setCode(Constants.SC_ERROR);
		Long userId=ShiroUtils.getUserId();

		if(userId==null){
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		User user=userRepository.findOne(userId);
		if(user==null){
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}
		// Domain and team come only from the session; this method checks no team right.
		Long domainId=ShiroUtils.getDomain();
		Domain domain=domainRepository.findOne(domainId);
		Long depId=ShiroUtils.getDepartmentId();
		OrgConfigDepartment dep=orgConfigDepartmentRepository.findOne(depId);
		Organization org=dep.getOrgConfig().getOrganization();
		DepUsers depUsers=depUsersRepository.findByUserAndDepartment(user,dep);
		DepQuotas depQuotas=depQuotasRepository.findByDepartmentAndDomain(dep,domain);
		OrganizationQuotas orgQuotas=organizationQuotasRepository.findByOrganizationAndDomain(org,domain);
		// GPU types are the distinct charge items priced with type 1 in the session domain, the
		// same list the allocation endpoints use.
		List<Price> priceGpuList=priceRepository.findByTypeAndDomainAndDeleted(1,domain,0);
		List<String> gpuType=new ArrayList<>();
		for(Price price:priceGpuList){
			if(!gpuType.contains(price.getChargeItem())){
				gpuType.add(price.getChargeItem());
			}
		}
		// a quota value of -1 means no limit is configured
		if(null==depQuotas){
			depQuotas=new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(dep);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			depQuotas.setCpuQuota(-1);
			Map<String,Integer> depGpu=new HashMap<>();
			for(String s:gpuType){
				depGpu.put(s,-1);
			}
			depQuotas.setGpuQuota(JSONObject.fromObject(depGpu).toString());
			depQuotas.setMemoryQuota(-1);
			depQuotas=depQuotasRepository.saveAndFlush(depQuotas);

		}



		// A missing organization quota row is created with counts at -1, storage at 100, the
		// domain's status and a dashless random GUID.
		if(orgQuotas==null){
			orgQuotas=new OrganizationQuotas();
			orgQuotas.setResourceCount(-1);
			orgQuotas.setJobCount(-1);
			orgQuotas.setModelCount(-1);
			orgQuotas.setStorage(100);
			orgQuotas.setCreatedAt(new Date());
			orgQuotas.setDeleted(0);
			orgQuotas.setDomain(domain);
			orgQuotas.setStatus(domain.getStatus());
			orgQuotas.setGuid(UUID.randomUUID().toString().replaceAll("-",""));
			orgQuotas.setOrganization(org);
			organizationQuotasRepository.save(orgQuotas);
		}
		List<DepOverviewQuotasModel> quotas=new ArrayList<DepOverviewQuotasModel>();
		List<DepOverviewAllocationModel> allocations=new ArrayList<DepOverviewAllocationModel>();
		DepOverviewQuotasModel cpuQuotaNodel=new DepOverviewQuotasModel();
		cpuQuotaNodel.setType(1);
		cpuQuotaNodel.setItem(messageUtil.getMessage("msg.cpu"));
		DepOverviewQuotasModel memoryQuotaNodel=new DepOverviewQuotasModel();
		memoryQuotaNodel.setType(2);
		memoryQuotaNodel.setItem(messageUtil.getMessage("msg.memory"));
		DepOverviewQuotasModel storageQuotaNodel=new DepOverviewQuotasModel();
		storageQuotaNodel.setType(3);
		storageQuotaNodel.setItem(messageUtil.getMessage("msg.storage"));
		// Only a membership of type 3 takes the member branch; a caller with no membership gets
		// the team-wide figures.
		if(null!=depUsers&&depUsers.getType().intValue()==3){
			DepOverviewAllocationModel resourceAllocationNodel=new DepOverviewAllocationModel();
			resourceAllocationNodel.setType(0);
			DepOverviewAllocationModel jobAllocationModel=new DepOverviewAllocationModel();
			jobAllocationModel.setType(1);
			DepOverviewAllocationModel serviceAllocationModel=new DepOverviewAllocationModel();
			serviceAllocationModel.setType(2);
			DepOverviewAllocationModel automlAllocationModel=new DepOverviewAllocationModel();
			automlAllocationModel.setType(3);
			DepOverviewAllocationModel tuningAllocationModel=new DepOverviewAllocationModel();
			tuningAllocationModel.setType(4);
			if(null !=depQuotas){

				// Usage is kept in seconds and shown in hours with two decimals, so 5400 seconds
				// becomes 1.5.
				DecimalFormat df = new DecimalFormat("#.00");
				if(null != depQuotas.getResourceCount()&&depQuotas.getResourceCount().intValue()!=-1){//资源配额已配置
					Integer userCount = resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(depId, 0,domain,user);
					resourceAllocationNodel.setCountQuota(depQuotas.getResourceCount());
					resourceAllocationNodel.setCountUsed(userCount);
				}
				if(null != depQuotas.getResourceTime()&& depQuotas.getResourceTime().doubleValue()!=-1.0){
					// Reference type 0 holds environment time, summed for this user, team and
					// domain from timeStart in seconds.
					Long rUserDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(0,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					rUserDuration=rUserDuration==null?0:rUserDuration;
					resourceAllocationNodel.setDurationQuota(depQuotas.getResourceTime());
					resourceAllocationNodel.setDurationUsed(Double.valueOf(df.format(rUserDuration/3600.0)));
				}
				if(null != depQuotas.getJobCount()&&depQuotas.getJobCount().intValue()!=-1){//任务配额已配置
					// Jobs are counted as type 0 and tuning as types 1 and 2; tuning is measured
					// against the same job count and job hour limits.
					Integer userCount = jobRepository.countByDepartmentAndDeletedAndDomainAndUserAndTypeIn(dep, 0,domain,user, new Integer[]{0});
					jobAllocationModel.setCountQuota(depQuotas.getJobCount());
					jobAllocationModel.setCountUsed(userCount);
					Integer tuningUserCount = jobRepository.countByDepartmentAndDeletedAndDomainAndUserAndTypeIn(dep, 0,domain,user, new Integer[]{1,2});
					tuningAllocationModel.setCountQuota(depQuotas.getJobCount());
					tuningAllocationModel.setCountUsed(tuningUserCount);
				}
				if(null != depQuotas.getJobTime()&& depQuotas.getJobTime().doubleValue()!=-1.0){
					Long rUserDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(1,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					rUserDuration=rUserDuration==null?0:rUserDuration;
					jobAllocationModel.setDurationQuota(depQuotas.getJobTime());
					jobAllocationModel.setDurationUsed(Double.valueOf(df.format(rUserDuration/3600.0)));
					// Tuning time is summed from reference type 3 and job time from type 1, both
					// from the same timeStart.
					Long tuningUserDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(3,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					tuningUserDuration=tuningUserDuration==null?0:tuningUserDuration;
					tuningAllocationModel.setDurationQuota(depQuotas.getJobTime());
					tuningAllocationModel.setDurationUsed(Double.valueOf(df.format(tuningUserDuration/3600.0)));

				}

				if(null != depQuotas.getModelCount()&&depQuotas.getModelCount().intValue()!=-1){//模型部署配额已配置
					Integer userCount=serviceRepository.countByDepartmentAndDeletedAndDomainAndUser(dep,0,domain,user);
					serviceAllocationModel.setCountQuota(depQuotas.getModelCount());
					serviceAllocationModel.setCountUsed(userCount);
				}
				if(null != depQuotas.getModelTime()&&depQuotas.getModelTime().doubleValue()!=-1.0){
					// Model service time comes from reference type 2.
					Long rOrgDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					rOrgDuration=rOrgDuration==null?0:rOrgDuration;
					serviceAllocationModel.setDurationQuota(depQuotas.getModelTime());
					serviceAllocationModel.setDurationUsed(Double.valueOf(df.format(rOrgDuration/3600.0)));
				}
				if(null != depQuotas.getAutomlCount()&&depQuotas.getAutomlCount().intValue()!=-1){//自动建模配额已配置
					Integer userCount=experimentRepository.countByDepartmentAndDeletedAndDomainAndUser(dep,0,domain,user);
					automlAllocationModel.setCountQuota(depQuotas.getAutomlCount());
					automlAllocationModel.setCountUsed(userCount);
				}
				if(null != depQuotas.getAutomlTime()&&depQuotas.getAutomlTime().doubleValue()!=-1.0){
					// Automl time is summed over trial records whose namespace is one of the
					// user's experiment GUIDs; with no experiments it stays 0, and the value shown
					// is capped at the limit.
					List<String> namespaces=experimentRepository.findGuidByDepartmentAndDeletedAndDomainAndUser(dep,0,domain,user);
					Long rUserDuration=0L;
					if(null !=namespaces&&!namespaces.isEmpty()){
						rUserDuration=referTrialDurationRepository.calculateByNamespaceIn(namespaces,depQuotas.getTimeStart().getTime()/1000);
						rUserDuration=rUserDuration==null?0:rUserDuration;
					}
					automlAllocationModel.setDurationQuota(depQuotas.getAutomlTime());
					Double durationUsed=Double.valueOf(df.format(rUserDuration/3600.0));
					automlAllocationModel.setDurationUsed(Math.min(depQuotas.getAutomlTime(), durationUsed));
				}


				// All five entries are added whenever a team row exists; entries whose limit is -1
				// keep their model defaults.
				allocations.add(resourceAllocationNodel);
				allocations.add(jobAllocationModel);
				allocations.add(serviceAllocationModel);
				allocations.add(automlAllocationModel);
				allocations.add(tuningAllocationModel);

			}
			// The storage used is the quota held by the caller's own volumes in this team and
			// domain.
			int userStorageBuid= storageRepository.sumQuotaAllocatedByDepIdAndUserAndDomain(depId,user,domain);//持久存储已建
			int userCpuBuild = 0;
			int userMemoryBuild = 0;
			Map<String,Integer> userGpuBuild=new HashMap<>();
			List<Resource> resources = resourceRepository.findBuildByDepIdAndDomainAndUser(dep.getId(),domain,user);
			// CPU and memory use add packages times replicas for environments, jobs and
			// experiments, times instances for services, and once for annotations.
			for(Resource r : resources){
				if(r.getPack().getCpuNum() != null)
					userCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
				if(r.getPack().getMemoryNum()!=null)
					userMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
			}
			List<Job> jobs = jobRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			for(Job r : jobs){
				if(r.getCurrent().getPack().getCpuNum() != null)
					userCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas() ;
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getCurrent().getPack().getMemoryNum()* r.getCurrent().getReplicas();
			}
			List<Service> services=serviceRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			for(Service r : services){
				if(r.getCurrent().getPack().getCpuNum()!=null)
					userCpuBuild+=r.getCurrent().getPack().getCpuNum()*r.getCurrent().getInstance();
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getCurrent().getPack().getMemoryNum()*r.getCurrent().getInstance();
			}
			List<Experiment> experiments=experimentRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			for(Experiment r : experiments){
				if(r.getJobVersion().getPack().getCpuNum()!=null)
					userCpuBuild+=r.getJobVersion().getPack().getCpuNum()*r.getJobVersion().getReplicas();
				if(r.getJobVersion().getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getJobVersion().getPack().getMemoryNum()*r.getJobVersion().getReplicas();
			}
			List<Annotation> annotations =annotationRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			for (Annotation r : annotations){
				if(r.getPack().getCpuNum()!=null)
					userCpuBuild+=r.getPack().getCpuNum();
				if(r.getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getPack().getMemoryNum();
			}



			// For each GPU type, the packages with that charge item are found, and the matching
			// items add their GPUs times replicas or instances; with slice above 1 the GPU count
			// is taken once, so 1 GPU at 4 replicas with slice 2 counts 1.
			for(String s:gpuType){
				int userGpuTypeBuild=0;
				List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s,domain);
				if(null != pricePackageIds &&!pricePackageIds.isEmpty()){

					resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep.getId(),domain, pricePackageIds,user);
					for(Resource r : resources){
						if(r.getPack().getGpu()!=null){
							int gpuUsed=r.getPack().getGpuNum()*r.getReplicas();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							userGpuTypeBuild += gpuUsed;
						}
					}

					jobs= jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for(Job r : jobs){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							userGpuTypeBuild += gpuUsed;
						}

					}
					services=serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for(Service r : services){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum()*r.getCurrent().getInstance();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							userGpuTypeBuild +=gpuUsed;

						}
					}

					experiments=experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for(Experiment r : experiments){
						if(r.getJobVersion().getPack().getGpu()!=null){
							int gpuUsed=r.getJobVersion().getPack().getGpuNum()*r.getJobVersion().getReplicas();
							if(r.getJobVersion().getPack().getSlice()!=null&&r.getJobVersion().getPack().getSlice()>1){
								gpuUsed=r.getJobVersion().getPack().getGpuNum();
							}
							userGpuTypeBuild +=gpuUsed;

						}
					}
					annotations =annotationRepository.findGpuBuildByDepAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for (Annotation r : annotations){
						if(r.getPack().getGpu()!=null){
							int gpuUsed=r.getPack().getGpuNum();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							userGpuTypeBuild +=gpuUsed;
						}
					}

				}
				userGpuBuild.put(s,userGpuTypeBuild);
			}

			// The caller's own quota row for this team and domain is the first source of each
			// limit below.
			DepUserQuotas userQuotas=depUserQuotasRepository.findByUserAndDepartmentAndDomain(user,dep,domain);
			Map<String,Integer> gpuQuota =new HashMap<>();
			Map<String,Integer> userGpuQuota =new HashMap<>();
			Map<String,Integer> depGpuQuota=new HashMap<>();
			Map<String,Integer> orgGpuQuota=new HashMap<>();
			if(null != userQuotas&&!StringUtils.isEmpty(userQuotas.getGpuQuota())){
				userGpuQuota =JSON.parseObject(userQuotas.getGpuQuota(),Map.class);
			}
			if(!StringUtils.isEmpty(depQuotas.getGpuQuota())){
				depGpuQuota =JSON.parseObject(depQuotas.getGpuQuota(),Map.class);
			}
			if(!StringUtils.isEmpty(orgQuotas.getGpuQuota())){
				orgGpuQuota =JSON.parseObject(orgQuotas.getGpuQuota(),Map.class);
			}
			// For each GPU type the first set value wins: the member's, then the team's, then the
			// organization's, else -1; a member at -1 in a team with 4 gets 4.
			for(String s:gpuType){
				if(userGpuQuota.get(s)!=null&&userGpuQuota.get(s)!= -1){
					gpuQuota.put(s,userGpuQuota.get(s));
				}else if(depGpuQuota.get(s)!=null&&depGpuQuota.get(s)!= -1){
					gpuQuota.put(s,depGpuQuota.get(s));
				}else if(orgGpuQuota.get(s)!=null&&orgGpuQuota.get(s)!= -1){
					gpuQuota.put(s,orgGpuQuota.get(s));
				}else{
					gpuQuota.put(s,-1);
				}
			}
			// CPU, memory and storage use the same member, team, organization order for their
			// limits.
			if(null != userQuotas&&null!=userQuotas.getCpuQuota()&&userQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(userQuotas.getCpuQuota());
			}else if(null != depQuotas.getCpuQuota()&&depQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(depQuotas.getCpuQuota());
			}else if(null != orgQuotas.getCpuQuota()&&orgQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(orgQuotas.getCpuQuota());
			}else{
				cpuQuotaNodel.setQuotas(-1);
			}
			if(null != userQuotas&&null!=userQuotas.getMemoryQuota()&&userQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(userQuotas.getMemoryQuota());
			}else if(null != depQuotas.getMemoryQuota()&&depQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(depQuotas.getMemoryQuota());
			}else if(null != orgQuotas.getMemoryQuota()&&orgQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(orgQuotas.getMemoryQuota());
			}else{
				memoryQuotaNodel.setQuotas(-1);
			}
			if(null != userQuotas&&null!=userQuotas.getStorage()&&userQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(userQuotas.getStorage());
			}else if(null != depQuotas.getStorage()&&depQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(depQuotas.getStorage());
			}else if(null != orgQuotas.getStorage()&&orgQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(orgQuotas.getStorage());
			}else{
				storageQuotaNodel.setQuotas(-1);
			}
			for(String s:gpuType){
				DepOverviewQuotasModel gpuQuotasModel=new DepOverviewQuotasModel();
				gpuQuotasModel.setType(0);
				gpuQuotasModel.setItem(s);
				gpuQuotasModel.setUsed(userGpuBuild.get(s));
				if(null!=gpuQuota.get(s)&&gpuQuota.get(s)!= -1){
					gpuQuotasModel.setQuotas(gpuQuota.get(s));
					// GPU remain is never below 0, while CPU, memory and storage remain are the
					// plain difference and can be negative.
					gpuQuotasModel.setRemain(Math.max(gpuQuota.get(s)-userGpuBuild.get(s),0));
				}
				quotas.add(gpuQuotasModel);
			}

			cpuQuotaNodel.setUsed(userCpuBuild);
			if(null!=cpuQuotaNodel.getQuotas()&&cpuQuotaNodel.getQuotas()!= -1){
				cpuQuotaNodel.setRemain(cpuQuotaNodel.getQuotas()-userCpuBuild);
			}
			memoryQuotaNodel.setUsed(userMemoryBuild);
			if(null!=memoryQuotaNodel.getQuotas()&&memoryQuotaNodel.getQuotas()!= -1){
				memoryQuotaNodel.setRemain(memoryQuotaNodel.getQuotas()-userMemoryBuild);
			}
			storageQuotaNodel.setUsed(userStorageBuid);
			if(null!=storageQuotaNodel.getQuotas()&&storageQuotaNodel.getQuotas()!= -1){
				storageQuotaNodel.setRemain(storageQuotaNodel.getQuotas()-userStorageBuid);
			}

			quotas.add(cpuQuotaNodel);
			quotas.add(memoryQuotaNodel);
			quotas.add(storageQuotaNodel);


		}else{
			// The team-wide branch uses the same sums without the user filter and looks up limits
			// from team to organization only.
			int depStorageBuid= storageRepository.sumQuotaAllocatedByDepIdAndDomain(depId,domain);
			int depCpuBuild = 0;
			int depMemoryBuild = 0;
			Map<String,Integer> depGpuBuild=new HashMap<>();
			List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(),domain);
			for(Resource r : resources){
				if(r.getPack().getCpuNum() != null)
					depCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
				if(r.getPack().getMemoryNum()!=null)
					depMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
			}
			List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep,domain);
			for(Job r : jobs){
				if(r.getCurrent().getPack().getCpuNum() != null)
					depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas() ;
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getCurrent().getPack().getMemoryNum()* r.getCurrent().getReplicas();
			}
			List<Service> services=serviceRepository.findBuildByDepAndDomain(dep,domain);
			for(Service r : services){
				if(r.getCurrent().getPack().getCpuNum()!=null)
					depCpuBuild+=r.getCurrent().getPack().getCpuNum()*r.getCurrent().getInstance();
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getCurrent().getPack().getMemoryNum()*r.getCurrent().getInstance();
			}
			List<Experiment> experiments=experimentRepository.findBuildByDepAndDomain(dep,domain);
			for(Experiment r : experiments){
				if(r.getJobVersion().getPack().getCpuNum()!=null)
					depCpuBuild+=r.getJobVersion().getPack().getCpuNum()*r.getJobVersion().getReplicas();
				if(r.getJobVersion().getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getJobVersion().getPack().getMemoryNum()*r.getJobVersion().getReplicas();
			}
			List<Annotation> annotations =annotationRepository.findBuildByDepAndDomain(dep,domain);
			for (Annotation r : annotations){
				if(r.getPack().getCpuNum()!=null)
					depCpuBuild+=r.getPack().getCpuNum();
				if(r.getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getPack().getMemoryNum();
			}



			for(String s:gpuType){
				int depGpuTypeBuild=0;
				List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s,domain);
				if(null != pricePackageIds &&!pricePackageIds.isEmpty()){

					resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep.getId(),domain, pricePackageIds);
					for(Resource r : resources){
						if(r.getPack().getGpu()!=null){
							int gpuUsed=r.getPack().getGpuNum()*r.getReplicas();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							depGpuTypeBuild += gpuUsed;
						}
					}

					jobs= jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for(Job r : jobs){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							depGpuTypeBuild += gpuUsed;
						}

					}
					services=serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for(Service r : services){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum()*r.getCurrent().getInstance();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							depGpuTypeBuild +=gpuUsed;

						}
					}

					experiments=experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for(Experiment r : experiments){
						if(r.getJobVersion().getPack().getGpu()!=null){
							int gpuUsed=r.getJobVersion().getPack().getGpuNum()*r.getJobVersion().getReplicas();
							if(r.getJobVersion().getPack().getSlice()!=null&&r.getJobVersion().getPack().getSlice()>1){
								gpuUsed=r.getJobVersion().getPack().getGpuNum();
							}
							depGpuTypeBuild +=gpuUsed;

						}
					}
					annotations =annotationRepository.findGpuBuildByDepAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for (Annotation r : annotations){
						if(r.getPack().getGpu()!=null){
							int gpuUsed=r.getPack().getGpuNum();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							depGpuTypeBuild +=gpuUsed;
						}
					}

				}
				depGpuBuild.put(s,depGpuTypeBuild);
			}
			Map<String,Integer> gpuQuota =new HashMap<>();
			Map<String,Integer> depGpuQuota=new HashMap<>();
			Map<String,Integer> orgGpuQuota=new HashMap<>();
			if(!StringUtils.isEmpty(depQuotas.getGpuQuota())){
				depGpuQuota =JSON.parseObject(depQuotas.getGpuQuota(),Map.class);
			}
			if(!StringUtils.isEmpty(orgQuotas.getGpuQuota())){
				orgGpuQuota =JSON.parseObject(orgQuotas.getGpuQuota(),Map.class);
			}
			// GPU values are turned into text and back with Integer.valueOf before being compared
			// with -1.
			for(String s:gpuType){
				if(depGpuQuota.get(s)!=null&&!StringUtils.isEmpty(String.valueOf(depGpuQuota.get(s)))&&Integer.valueOf(String.valueOf(depGpuQuota.get(s)))!=-1){
					gpuQuota.put(s,Integer.valueOf(String.valueOf(depGpuQuota.get(s))));
				}else if(orgGpuQuota.get(s)!=null&&!StringUtils.isEmpty(String.valueOf(orgGpuQuota.get(s)))&& Integer.valueOf(String.valueOf(orgGpuQuota.get(s)))!=-1){
					gpuQuota.put(s,Integer.valueOf(String.valueOf(orgGpuQuota.get(s))));
				}else{
					gpuQuota.put(s,-1);
				}
			}

			if(null != depQuotas.getCpuQuota()&&depQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(depQuotas.getCpuQuota());
			}else if(null != orgQuotas.getCpuQuota()&&orgQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(orgQuotas.getCpuQuota());
			}else{
				cpuQuotaNodel.setQuotas(-1);
			}
			if(null != depQuotas.getMemoryQuota()&&depQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(depQuotas.getMemoryQuota());
			}else if(null != orgQuotas.getMemoryQuota()&&orgQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(orgQuotas.getMemoryQuota());
			}else{
				memoryQuotaNodel.setQuotas(-1);
			}
			if(null != depQuotas.getStorage()&&depQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(depQuotas.getStorage());
			}else if(null != orgQuotas.getStorage()&&orgQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(orgQuotas.getStorage());
			}else{
				storageQuotaNodel.setQuotas(-1);
			}
			for(String s:gpuType){

				DepOverviewQuotasModel gpuQuotasModel=new DepOverviewQuotasModel();
				gpuQuotasModel.setType(0);
				gpuQuotasModel.setItem(s);
				gpuQuotasModel.setUsed(depGpuBuild.get(s));
				if(!StringUtils.isEmpty(String.valueOf(gpuQuota.get(s)))&&Integer.valueOf(String.valueOf(gpuQuota.get(s)))!=-1){
					Integer value=Integer.valueOf(String.valueOf(gpuQuota.get(s)));
					gpuQuotasModel.setQuotas(value);
					gpuQuotasModel.setRemain(Math.max(value-depGpuBuild.get(s),0));
				}
				quotas.add(gpuQuotasModel);
			}

			cpuQuotaNodel.setUsed(depCpuBuild);
			if(null!=cpuQuotaNodel.getQuotas()&&cpuQuotaNodel.getQuotas()!= -1){
				cpuQuotaNodel.setRemain(cpuQuotaNodel.getQuotas()-depCpuBuild);
			}
			memoryQuotaNodel.setUsed(depMemoryBuild);
			if(null!=memoryQuotaNodel.getQuotas()&&memoryQuotaNodel.getQuotas()!= -1){
				memoryQuotaNodel.setRemain(memoryQuotaNodel.getQuotas()-depMemoryBuild);
			}
			storageQuotaNodel.setUsed(depStorageBuid);
			if(null!=storageQuotaNodel.getQuotas()&&storageQuotaNodel.getQuotas()!= -1){
				storageQuotaNodel.setRemain(storageQuotaNodel.getQuotas()-depStorageBuid);
			}

			quotas.add(cpuQuotaNodel);
			quotas.add(memoryQuotaNodel);
			quotas.add(storageQuotaNodel);
		}


		res.setQuotas(quotas);
		res.setAllocations(allocations);
		res.setCode(Constants.SC_OK);
		return res;
	}

    /**
     * Lists storage use for each member of the session team: the capacity and the measured size of
     * each member's non-deleted volumes. A type-3 caller gets an empty response. usedSort 1 orders
     * the list by used ascending; anything else orders it descending.
     */
    @ApiOperation(value = "总览-存储使用量统计", notes = "v3.3新增")
    @Transactional
    @RequestMapping(value = "/api/dep/overview/storage", method = RequestMethod.POST)
    public ListResultResponse<StorageUsageModel> overviewStorage(@RequestBody @Valid DepStorageInfoRequest dto) throws Exception {
        ListResultResponse<StorageUsageModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user, dep);
        if (depOwner != null && depOwner.getType() == 3) {
            return res;
        }

        List<DepUsers> dus = depUsersRepository.findByDepartment(dep);
        List<StorageUsageModel> list = new ArrayList();
        if (dus != null && dus.size() > 0) {
            // One K8sFactory for the session domain serves every volume measurement in this
            // request.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            for (DepUsers du : dus) {
                User storageUser = du.getUser();
                StorageUsageModel model = new StorageUsageModel();
                model.setUserId(storageUser.getId());
                model.setUsername(storageUser.getUsername());
                model.setFullName(storageUser.getName() == null ? storageUser.getUsername() : storageUser.getName());
                Integer capacity = 0;
                float used = 0;
                List<Storage> userStorageList = storageRepository.findByUserAndDepartmentAndDeleted(storageUser, dep, 0);
                if (userStorageList != null && !userStorageList.isEmpty()) {
                    for (Storage storage : userStorageList) {
                        // A volume whose name equals its GUID is skipped when its owner belongs to
                        // another organization than the team's.
                        if (storage.getName().equals(storage.getGuid()) && !storage.getUser().getOrganization().getId().equals(dep.getOrgConfig().getOrganization().getId())) {
                            continue;
                        }
                        capacity = capacity + storage.getCapacity();
                        // A missing measurement is read as "0"; the byte total is passed to
                        // SizeConverter.convertBytes for display.
                        String volumeUsed = storageServiceFactory.getVolumeUsed(storage, k8sFactory);
                        used = used + Float.parseFloat(volumeUsed == null ? "0" : volumeUsed);
                    }
                }
                model.setCapacity(capacity);
                model.setUsed(SizeConverter.convertBytes(used, true));

                list.add(model);
            }
        }
        if (dto.getUsedSort() != null && dto.getUsedSort() == 1) {
            list.sort(Comparator.comparing(StorageUsageModel::getUsed));
        } else {
            list.sort((a1, a2) -> a2.getUsed().compareTo(a1.getUsed()));
        }

        res.setList(list);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Builds the Shiro permission string by adding the team id, so "set:resource" for team 12 is
     * checked as "set:resource:12" against the subject bound to the current thread.
     */
    public static boolean isDepPermission(String permission, Long depId) {
        Subject subject = SecurityUtils.getSubject();
        return subject.isPermitted(permission + ":" + depId);
    }

    /**
     * A null level reads as 3. Level 3 on another member's item returns false, level 2 on one's
     * own item returns true, and any level other than 2 or 3 returns true. In the remaining cases
     * the result comes from the Shiro check on the final line.
     */
    public static boolean isMemberDepPermission(Integer level, Boolean isMine, String permission, Long depId) {
        Subject subject = SecurityUtils.getSubject();
        if (level == null) {
            level = 3;
        }
        if (level == 3) {
            if (!isMine) {
                return false;
            } else {
                subject.isPermitted(permission + ":" + depId);
            }
        } else if (level == 2) {
            if (isMine) {
                return true;
            } else {
                subject.isPermitted(permission + ":" + depId);
            }
        } else {
            return true;
        }
        return subject.isPermitted(permission + ":" + depId);
    }

    /**
     * Returns the user's membership type in the team; no membership or a null type gives 3, so
     * callers treat non-members like plain members.
     */
    Integer getDepUserLevel(User user, OrgConfigDepartment department) {
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, department);
        Integer level = 3;
        if (depUsers == null) return level;
        level = depUsers.getType();
        if (level == null) level = 3;
        return level;
    }

    /*
     * 团队时长配额，开发中任务 根据设置时间到时后会被停止
     * */
    @Transactional
    public void resourceSchedule() {
        // For each team quota row that getScheduledResource returns, every member whose
        // environment seconds since timeStart reach resourceTime times 3600 has each stoppable
        // environment scaled down. 2.5 hours gives a threshold of 9000 seconds. Each environment
        // gets status 3, a message, an operation log, and closed cost, expansion and duration
        // records.
        Date now = new Date();
        List<DepQuotas> rDepQuotasList = depQuotasRepository.getScheduledResource();
        if (null != rDepQuotasList && rDepQuotasList.size() > 0) {
            for (DepQuotas depQuota : rDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    // The try wraps the whole loop over members: an ApiException from one patch is
                    // logged and ends processing of this team's remaining members, while the other
                    // teams still run.
                    try {
                        K8sFactory k8sFactory = FactoryCollection.k8sFactory(depQuota.getDomain().getId());
                        AppsV1Api appsV1Api = k8sFactory.appsV1Api;
                        for (User user : usersList) {
                            Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(0, user.getId(), depQuota.getDepartment().getId(), depQuota.getDomain().getId(), depQuota.getTimeStart().getTime() / 1000);
                            rUserDuration = rUserDuration == null ? 0L : rUserDuration;
                            if (rUserDuration>=(depQuota.getResourceTime()* 60.00 * 60.00)) {
                                List<Resource> resourceStopList = resourceRepository.findStopResource(depQuota.getDomain(), user, depQuota.getDepartment().getId());
                                if (resourceStopList != null && !resourceStopList.isEmpty()) {
                                    for (Resource resource : resourceStopList) {
                                        // k8s patch 方式，修改副本数为0
                                        V1Patch array = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");
                                        // A JSON Patch sets spec.replicas to 0 on the
                                        // "deploy-resource" Deployment in the namespace named by
                                        // the GUID, keeping the object but stopping its pods. With
                                        // more than one replica, a horovod image scales the named
                                        // StatefulSet and any other image the worker Deployment.
                                        appsV1Api.patchNamespacedDeployment("deploy-resource", resource.getGuid(), array, null, null, null, null, null);
                                        if (resource.getReplicas() > 1) {
                                            if (resource.getImage().contains("horovod")) {
                                                appsV1Api.patchNamespacedStatefulSet("mnist-horovod", resource.getGuid(), array, null, null, null, null, null);
                                            } else {
                                                appsV1Api.patchNamespacedDeployment("deploy-worker", resource.getGuid(), array, null, null, null, null, null);
                                            }
                                        }
                                        resource.setStatus(3);
                                        resource.setErrorMessage(messageSource.getMessage("msg.time.used.up", null, null));
                                        OperationLog log = new OperationLog();
                                        OrgConfigDepartment dep = resource.getDepartment();
                                        log.setDepartment(dep);
                                        log.setOrganization(dep.getOrgConfig().getOrganization());
                                        log.setDomain(resource.getDomain());
                                        log.setUsername(messageSource.getMessage("msg.system", null, null));
                                        log.setResourceGuid(resource.getGuid());
                                        log.setResourceName(resource.getName());
                                        log.setResourceType(0);
                                        // The logged duration is the time in milliseconds since
                                        // this scheduled pass began.
                                        log.setDuration(new Date().getTime() - now.getTime());
                                        log.setRes(Constants.SC_OK);
                                        log.setCreatedAt(new Date());
                                        log.setContent(messageUtil.getMessageJson("msg.reclaim.auto"));
                                        operationLogRepository.save(log);

                                        // A linked project is set to status 0 together with its
                                        // environment.
                                        if (null != resource.getMLabProject()) {
                                            MLabProject mLabProject = resource.getMLabProject();
                                            mLabProject.setStatus(0);
                                        }
                                        resource.setReclaimedAt(now);
                                        // Open cost records of type 0 are closed at the stop time
                                        // and lose their operation, and pending expansions (status
                                        // 0) become -1.
                                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                                        if (null != materials && !materials.isEmpty()) {
                                            for (Materials material : materials) {
                                                material.setLastedAt(now);
                                                material.setOperation(null);
                                            }
                                        }
                                        List<ResourceExpansion> expansions = resource.getExpansions();
                                        if (expansions != null) {
                                            for (ResourceExpansion expansion : expansions) {
                                                if (expansion.getStatus() != null && expansion.getStatus() == 0)
                                                    expansion.setStatus(-1);
                                            }
                                        }
                                        // Open duration records of type 0 end now, so this
                                        // environment adds no more time to the next usage sums.
                                        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
                                        if (durations != null) {
                                            for (ReferDuration duration : durations) {
                                                duration.setEnd(now);
                                            }
                                        }
                                        resourceRepository.save(resource);
                                    }
                                }
                            }
                        }
                    } catch (ApiException e) {
                        logger.error(e.getResponseBody(), e);
                    }
                }
            }
        }
    }

    @Transactional
    public void jobSchedule() {
        // For each team quota row that getScheduledJob returns, every member whose job seconds
        // (reference type 1) reach jobTime times 3600 has their live job versions stopped. A
        // version with status 1 or -9 gets status 3, a stop time, a log entry, closed materials of
        // types 1, 8 and 9, its namespace deleted, and duration records of types 1, 3 and 4 ended.
        List<DepQuotas> jDepQuotasList = depQuotasRepository.getScheduledJob();
        if (null != jDepQuotasList && jDepQuotasList.size() > 0) {
            Date now = new Date();
            Integer[] types = {1, 3, 4};
            Integer[] mTypes = {1, 8, 9};
            for (DepQuotas depQuota : jDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    try {
                        K8sFactory k8sFactory = FactoryCollection.k8sFactory(depQuota.getDomain().getId());
                        for (User user : usersList) {
                            Long jUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(1, user.getId(), depQuota.getDepartment().getId(), depQuota.getDomain().getId(), depQuota.getTimeStart().getTime() / 1000);
                            jUserDuration = jUserDuration == null ? 0L : jUserDuration;
                            if (jUserDuration >= (depQuota.getJobTime() * 60.00 * 60.00)) {
                                List<Job> joblist = jobRepository.findByDomainAndDepartmentAndUserAndDeleted(depQuota.getDomain(), depQuota.getDepartment(), user, 0);
                                if (joblist != null && !joblist.isEmpty()) {
                                    for (Job job : joblist) {
                                        // Versions with status 3 are left out by the query, and
                                        // only status 1 or -9 is acted on below.
                                        List<JobVersion> versions = jobVersionRepository.getByJobAndDeletedAndStatusNot(job, 0, 3);
                                        if (versions != null) {
                                            for (JobVersion version : versions) {
                                                if (version.getStatus() == 1 || version.getStatus() == -9) {
                                                    version.setStatus(3);
                                                    version.setErrorMessage(messageSource.getMessage("msg.time.used.up", null, null));
                                                    version.setStopAt(now);
                                                    OperationLog log = new OperationLog();
                                                    log.setDepartment(version.getJob().getDepartment());
                                                    log.setOrganization(version.getJob().getDepartment().getOrgConfig().getOrganization());
                                                    log.setDomain(version.getJob().getDomain());
                                                    log.setUsername(messageSource.getMessage("msg.system", null, null));
                                                    log.setResourceGuid(version.getGuid());
                                                    log.setResourceName(version.getName());
                                                    log.setResourceType(1);
                                                    log.setDuration(new Date().getTime() - now.getTime());
                                                    log.setRes(Constants.SC_OK);
                                                    log.setCreatedAt(new Date());
                                                    log.setContent(messageUtil.getMessageJson("msg.stop.auto"));
                                                    operationLogRepository.save(log);
                                                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(version.getId(), mTypes);
                                                    if (null != materials) {
                                                        for (Materials material : materials) {
                                                            material.setLastedAt(now);
                                                            material.setOperation(null);
                                                        }
                                                    }
                                                    // The version's namespace, named by its GUID, is
                                                    // deleted, taking its workloads with it.
                                                    k8sFactory.deleteNamespace(version.getGuid());
                                                    List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeInAndEndIsNull(version.getId(), types);
                                                    if (durations != null) {
                                                        for (ReferDuration duration : durations) {
                                                            duration.setEnd(now);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ApiException e) {
                        logger.error(e.getResponseBody());
                    }
                }
            }
        }
    }

    /**
     * For each team quota row that getScheduledService returns, every member whose service seconds
     * (reference type 2) reach modelTime times 3600 has each stoppable service stopped. The
     * current deploy record gets status -2, a message and a log entry; type-3 materials and type-2
     * durations are closed; the Quartz trigger is removed; and the InferenceService is deleted.
     * Errors are caught per service, so the other services are still handled.
     */
    @Transactional
    public void modelSchedule() {
        Date now = new Date();
        List<DepQuotas> sDepQuotasList = depQuotasRepository.getScheduledService();
        if (null != sDepQuotasList && sDepQuotasList.size() > 0) {
            for (DepQuotas depQuota : sDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    for (User user : usersList) {

                        Long sUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2, user.getId(), depQuota.getDepartment().getId(), depQuota.getDomain().getId(), depQuota.getTimeStart().getTime() / 1000);
                        sUserDuration = sUserDuration == null ? 0L : sUserDuration;
                        if (sUserDuration >= (depQuota.getModelTime() * 60.00 * 60.00)) {
                            List<Service> serviceStopList = serviceRepository.findStopService(depQuota.getDomain(), user, depQuota.getDepartment());
                            if (serviceStopList != null && !serviceStopList.isEmpty()) {
                                for (Service service : serviceStopList) {
                                    ServiceDeployRecord current = service.getCurrent();
                                    current.setStatus(-2);
                                    current.setErrorMessage(messageSource.getMessage("msg.time.used.up", null, null));
                                    OperationLog log = new OperationLog();
                                    log.setDepartment(service.getDepartment());
                                    log.setOrganization(service.getDepartment().getOrgConfig().getOrganization());
                                    log.setDomain(service.getDomain());
                                    log.setUsername(messageSource.getMessage("msg.system", null, null));
                                    log.setResourceGuid(service.getCurrent().getGuid());
                                    log.setResourceName(service.getName());
                                    log.setResourceType(5);
                                    log.setDuration(new Date().getTime() - now.getTime());
                                    log.setRes(Constants.SC_OK);
                                    log.setCreatedAt(new Date());
                                    log.setContent(messageUtil.getMessageJson("msg.stop.auto"));
                                    operationLogRepository.save(log);
                                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service.getId(), 3);
                                    if (null != materials) {
                                        for (Materials material : materials) {
                                            material.setLastedAt(now);
                                            material.setOperation(null);
                                        }
                                    }
                                    List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service.getId(), 2);
                                    if (durations != null) {
                                        for (ReferDuration duration : durations) {
                                            duration.setEnd(now);
                                        }
                                    }
                                    if (current.getDuration() != null && current.getDuration() > 0) {
                                        try {
                                            // The trigger is named by the inference value in
                                            // Quartz's default group, and it is removed only if it
                                            // exists and the record has a positive duration.
                                            TriggerKey triggerKey = TriggerKey.triggerKey(current.getInference());
                                            if (scheduler.checkExists(triggerKey)) scheduler.unscheduleJob(triggerKey);
                                        } catch (Exception e) {
                                            logger.error(e.getMessage(), e);
                                        }
                                    }
                                    try {
                                        // The InferenceService is deleted with the record's GUID
                                        // as namespace and its inference value as name; a failure
                                        // is logged and the database changes stay.
                                        GenericKubernetesApi<V1beta1InferenceService, V1beta1InferenceServiceList> inferenceServiceApi = FactoryCollection.k8sFactory(service.getDomain().getId()).inferenceServiceApi;
                                        inferenceServiceApi.delete(current.getGuid(), current.getInference());
                                    } catch (Exception e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // 定时自动停止自动学习任务
    @Transactional
    public void automlSchedule() {
        // For each team quota row that getScheduledAutoml returns, every member whose trial
        // seconds reach automlTime times 3600 has each running experiment stopped.
        Date date = new Date();
        List<DepQuotas> rDepQuotasList = depQuotasRepository.getScheduledAutoml();

        if (null != rDepQuotasList && rDepQuotasList.size() > 0) {
            for (DepQuotas depQuota : rDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    try {
                        for (User user : usersList) {
                            // 通过团队、域和用户查找到实验列表
                            List<String> namespaces = experimentRepository.findGuidByDepartmentAndDomainAndUser(depQuota.getDepartment(), depQuota.getDomain(), user);

                            // 计算用户单独消耗的时长
                            Long rUserDuration = 0L;
                            if (null != namespaces && !namespaces.isEmpty()) {
                                rUserDuration = referTrialDurationRepository.calculateByNamespaceIn(namespaces, depQuota.getTimeStart().getTime() / 1000);
                            }
                            if (rUserDuration == null) rUserDuration = 0L;
                            // 如果消耗时长已经大于分配的时长，就暂停所有任务
                            if (rUserDuration >= (depQuota.getAutomlTime() * 60.0 * 60.0)) {
                                List<Experiment> experiments = experimentRepository.findWorkExperiment(depQuota.getDomain(), user, depQuota.getDepartment());
                                // continue skips to the next member when there is nothing to stop.
                                if (experiments == null || experiments.isEmpty()) continue;
                                for (Experiment experiment : experiments) {
                                    experiment.setStopAt(date);
                                    // 删除 automl 实验
                                    try {
                                        // throwsApiException turns a failed delete into an
                                        // exception, so status 3 and the closing of type-6
                                        // materials happen only when the delete succeeds.
                                        FactoryCollection.k8sFactory(experiment.getDomain().getId()).experimentApi.delete(experiment.getGuid(), "exp").throwsApiException();
                                        experiment.setStatus(3);
                                        // 释放 automl 物料占用版本
                                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(), 6);
                                        for (Materials material : materials) {
                                            material.setLastedAt(date);
                                        }
                                    } catch (ApiException e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                    // 关闭 automl 实例时长使用记录
                                    List<ReferTrialDuration> durations = referTrialDurationRepository.findByNamespaceAndEndIsNull(experiment.getGuid());
                                    // Trial duration records are closed whether or not the delete
                                    // succeeded; stopAt is also already set.
                                    if (durations != null) {
                                        for (ReferTrialDuration duration : durations) {
                                            duration.setEnd(date);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    @ConstructorProperties({"userRepository", "accountInviteRepository", "accountUserRegisterRepository",
            "depUsersRepository", "orgConfigDepartmentRepository", "orgConfigRepository", "resourceRepository",
            "jobRepository", "serviceRepository", "storageRepository", "materialsRepository", "paymentRepository",
            "permissionRepository", "depPermissionRepository", "orgConfigDepPackageRepository",
            "pricePackageRepository", "noticeUserService", "accountNoticePushRepository", "organizationRepository",
            "harborProjectRepository", "balancesRepository", "annotationRepository", "organizationQuotasRepository",
            "domainRepository", "depQuotasRepository", "referDurationRepository", "jobVersionRepository",
            "jobParamsRepository", "modelRepository", "modelVersionRepository", "scheduler", "priceRepository",
            "depUserQuotasRepository", "quotasRepository", "operationLogRepository", "messageSource",
            "experimentRepository", "referTrialDurationRepository", "accountService", "messageUtil",
            "storageServiceFactory"})
    public DepartmentController(UserRepository userRepository, AccountInviteRepository accountInviteRepository,
            AccountUserRegisterRepository accountUserRegisterRepository, DepUsersRepository depUsersRepository,
            OrgConfigDepartmentRepository orgConfigDepartmentRepository, OrgConfigRepository orgConfigRepository,
            ResourceRepository resourceRepository, JobRepository jobRepository, ServiceRepository serviceRepository,
            StorageRepository storageRepository, MaterialsRepository materialsRepository,
            PaymentRepository paymentRepository, PermissionRepository permissionRepository,
            DepPermissionRepository depPermissionRepository,
            OrgConfigDepPackageRepository orgConfigDepPackageRepository, PricePackageRepository pricePackageRepository,
            NoticeUserService noticeUserService, AccountNoticePushRepository accountNoticePushRepository,
            OrganizationRepository organizationRepository, HarborProjectRepository harborProjectRepository,
            BalancesRepository balancesRepository, AnnotationRepository annotationRepository,
            OrganizationQuotasRepository organizationQuotasRepository, DomainRepository domainRepository,
            DepQuotasRepository depQuotasRepository, ReferDurationRepository referDurationRepository,
            JobVersionRepository jobVersionRepository, JobParamsRepository jobParamsRepository,
            ModelRepository modelRepository, ModelVersionRepository modelVersionRepository, Scheduler scheduler,
            PriceRepository priceRepository, DepUserQuotasRepository depUserQuotasRepository,
            OrganizationQuotasRepository quotasRepository, OperationLogRepository operationLogRepository,
            MessageSource messageSource, ExperimentRepository experimentRepository,
            ReferTrialDurationRepository referTrialDurationRepository, AccountService accountService,
            MessageUtil messageUtil, StorageServiceFactory storageServiceFactory) {
        this.userRepository = userRepository;
        this.accountInviteRepository = accountInviteRepository;
        this.accountUserRegisterRepository = accountUserRegisterRepository;
        this.depUsersRepository = depUsersRepository;
        this.orgConfigDepartmentRepository = orgConfigDepartmentRepository;
        this.orgConfigRepository = orgConfigRepository;
        this.resourceRepository = resourceRepository;
        this.jobRepository = jobRepository;
        this.serviceRepository = serviceRepository;
        this.storageRepository = storageRepository;
        this.materialsRepository = materialsRepository;
        this.paymentRepository = paymentRepository;
        this.permissionRepository = permissionRepository;
        this.depPermissionRepository = depPermissionRepository;
        this.orgConfigDepPackageRepository = orgConfigDepPackageRepository;
        this.pricePackageRepository = pricePackageRepository;
        this.noticeUserService = noticeUserService;
        this.accountNoticePushRepository = accountNoticePushRepository;
        this.organizationRepository = organizationRepository;
        this.harborProjectRepository = harborProjectRepository;
        this.balancesRepository = balancesRepository;
        this.annotationRepository = annotationRepository;
        this.organizationQuotasRepository = organizationQuotasRepository;
        this.domainRepository = domainRepository;
        this.depQuotasRepository = depQuotasRepository;
        this.referDurationRepository = referDurationRepository;
        this.jobVersionRepository = jobVersionRepository;
        this.jobParamsRepository = jobParamsRepository;
        this.modelRepository = modelRepository;
        this.modelVersionRepository = modelVersionRepository;
        this.scheduler = scheduler;
        this.priceRepository = priceRepository;
        this.depUserQuotasRepository = depUserQuotasRepository;
        this.quotasRepository = quotasRepository;
        this.operationLogRepository = operationLogRepository;
        this.messageSource = messageSource;
        this.experimentRepository = experimentRepository;
        this.referTrialDurationRepository = referTrialDurationRepository;
        this.accountService = accountService;
        this.messageUtil = messageUtil;
        this.storageServiceFactory = storageServiceFactory;
    }
}
