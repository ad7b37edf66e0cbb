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

@Api(tags = "团队相关")
@RestController
public class DepartmentController {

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

    final Scheduler scheduler;

    final PriceRepository priceRepository;

    final DepUserQuotasRepository depUserQuotasRepository;

    final OrganizationQuotasRepository quotasRepository;

    final OperationLogRepository operationLogRepository;

    final MessageSource messageSource;

    final ExperimentRepository experimentRepository;

    final ReferTrialDurationRepository referTrialDurationRepository;

    final AccountService accountService;

    final MessageUtil messageUtil;

    final StorageServiceFactory storageServiceFactory;

    private static final String TEL_REGEX = "^1\\d{10}$";
    private static final String USERNAME_REGEX = "^[a-zA-Z0-9][a-zA-Z0-9_]{0,19}(?<!_)$";
    private static final String DEPLOY_NAME = "deploy-resource";
    private static final String DEPLOY_WORKER = "deploy-worker";
    private static final String EXPERIMENT = "exp";

    private static final Logger logger = LoggerFactory.getLogger(DepartmentController.class);

    @ApiOperation("进入团队")
    @Transactional
    @RequestMapping(value = "/api/account/dep/choose/{id}", method = RequestMethod.GET)
    public DepJoinResponse chooseDep(@ApiParam("团队id") @PathVariable("id") Long id) {
        DepJoinResponse res = new DepJoinResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(id);
        if (department == null || department.getDeleted() == 1) {
            res.setMessage(messageUtil.getMessage("msg.account.group.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (department.getStatus() != null && department.getStatus() == 0) {
            res.setMessage(messageUtil.getMessage("msg.account.group.forbidden"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (!user.getDepartments().contains(department)) {
            return res;
        }
        List<Permission> userPermissions = user.getPermissions();

        if (CollectionUtils.isEmpty(userPermissions) || !userPermissions.stream().anyMatch(p -> p.getId() == 1l)) {
            userPermissions = new ArrayList<>(1);
            userPermissions.add(permissionRepository.findOne(1l));
            user.setPermissions(userPermissions);
        }

        List<Permission> defaultPermissions = permissionRepository.findByState(1);

        department.setPermissions(defaultPermissions);

        List<DepUsers> dus = depUsersRepository.findByUser(user);
        JSONArray depPermissions = new JSONArray();
        Integer level = null;
        if (dus != null && dus.size() > 0) {
            for (DepUsers d : dus) {
                OrgConfigDepartment dep = d.getDepartment();
                level = d.getType() == null ? 3 : d.getType();
                if (dep.getDeleted() == 1 || dep.getStatus() != null && dep.getStatus() == 0 || d.getState() != null && d.getState() == -1 || dep.getOrgConfig().getLevel() != 1)
                    continue;
                List<String> pList = new ArrayList<>();
                Integer[] type = {0, 1, 2};
                List<String> permissionByTypeIn = permissionRepository.findPermissionByTypeIn(type);
                List<Permission> permissions = dep.getPermissions();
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
        DepUsers departmentUser = depUsersRepository.findByUserAndDepartment(user, department);
        res.setLevel(departmentUser.getType());
        Organization organization = department.getOrgConfig().getOrganization();
        List<OrgConfig> orgConfigs = organization.getOrgConfigs();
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

        List<Balance> balanceList = balancesRepository.findByOrganizationAndStatus(organization, 0);
        Double money = 0d;
        for (Balance b : balanceList) {
            money += b.getMoney();
        }

        DecimalFormat df = new DecimalFormat("0.0000");
        money = Double.valueOf(df.format(money));
        res.setBalance(money);
        res.setOrgStatus(organization.getStatus());

        ShiroUtils.updateUserContext(id, null);

        res.setCode(Constants.SC_OK);
        return res;
    }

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

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(dto.getDepId());
        List<AccountUserModel> userResponseDtos = new ArrayList<>();
        if (dto.getSearch() != null && !dto.getSearch().isEmpty()) {
            // exact match on name or username among active, non-deleted users
            Specification<User> specification = (root, query, cb) -> {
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
                    ur.setName(u.getName() == null ? u.getUsername() : u.getName());
                    ur.setState(u.getState());
                    List<AccountNoticePush> accountNoticePushes = accountNoticePushRepository.idInvited(u.getId(), dto.getDepId(), user.getUsername());
                    if (accountNoticePushes != null && accountNoticePushes.size() > 0) {
                        ur.setStatue(1);//邀请未通过
                    } else {
                        ur.setStatue(0);
                    }

                    DepUsers depUsers = depUsersRepository.findByUserAndDepartment(u, dep);
                    if (depUsers != null) {
                        ur.setIndep(1);
                        ur.setLevel(depUsers.getType());
                    }
                    userResponseDtos.add(ur);
                }
            }
            res.setSize((long) userResponseDtos.size());
            res.setList(userResponseDtos);
            res.setCode(Constants.SC_OK);
            return res;
        } else {
            res.setCode(Constants.SC_OK);
            return res;
        }
    }

}
