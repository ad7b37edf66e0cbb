package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.RandomUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AccountInviteRepository;
import com.lannetra.server.dao.AccountUserRegisterRepository;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.AccountInvite;
import com.lannetra.server.entity.AccountUserRegister;
import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.CreateDepRoleRequest;
import com.lannetra.server.model.request.InviteMemberRequest;
import com.lannetra.server.model.request.JoinDepRequest;
import com.lannetra.server.model.response.DepMemberModel;
import com.lannetra.server.model.response.DepartmentModel;
import com.lannetra.server.model.response.InviteInfoResponse;
import com.lannetra.server.model.response.InviteResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.StateResponse;
import com.lannetra.server.service.AccountService;
import com.lannetra.server.service.NoticeUserService;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import org.apache.shiro.crypto.hash.Sha1Hash;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "团队相关")
@RestController
public class DepartmentController {

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DepUsersRepository depUsersRepository;
    final UserRepository userRepository;

    final AccountService accountService;

    final MessageUtil messageUtil;
    final AccountInviteRepository accountInviteRepository;
    final AccountUserRegisterRepository accountUserRegisterRepository;
    final BalancesRepository balancesRepository;
    final NoticeUserService noticeUserService;

    @ApiOperation("手动添加成员")
    @Transactional
    @RequestMapping(value = "/api/dep/member/create", method = RequestMethod.POST)
    public ResultResponse createRole(@Valid @RequestBody CreateDepRoleRequest dto, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(dto.getDepId());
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
        if (!username.matches("^[a-zA-Z0-9][a-zA-Z0-9_]{0,19}(?<!_)$")) {
            res.setMessage(messageUtil.getMessage("msg.user.username.not.match"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (dto.getName().trim().length() > 20) {
            res.setMessage(messageUtil.getMessage("msg.user.name.not.match"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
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
        newUser.setGuid(UUID.randomUUID().toString().replace("-", ""));
        newUser.setDeleted(0);
        newUser.setUsername(username);
        newUser.setName(dto.getName().trim());
        newUser.setPassword(new Sha1Hash(dto.getPassword()).toBase64());
        newUser.setPhone(dto.getPhone());
        newUser.setStatus(1);
        newUser.setState(1);
        newUser.setCreatedAt(now);
        newUser.setLevel(3);
        userRepository.save(newUser);

        AccountUserRegister userRegister = new AccountUserRegister();
        userRegister.setUser(newUser);
        userRegister.setDep(dep);
        userRegister.setType(3);
        userRegister.setCreatedAt(now);
        accountUserRegisterRepository.save(userRegister);

        Organization org = accountService.createOrg(newUser);
        org.setSource(3);
        org.setStatus(0);

        Balance balance = balancesRepository.findByOrganizationAndTypeAndStatus(org, 0, 0);
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(org);
            balance.setStatus(0);
            balance.setType(0);
            balance.setMoney((double) 0);
        }
        balance = balancesRepository.findByOrganizationAndTypeAndStatus(org, 1, 0);
        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(org);
            balance.setStatus(0);
            balance.setType(1);
            balance.setMoney((double) 0);
        }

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

    @ApiOperation("获取邀请链接")
    @Transactional
    @RequestMapping(value = "/api/invite/code/{id}", method = RequestMethod.GET)
    public InviteResponse inviteGet(@ApiParam("团队id") @PathVariable("id") Long id) {
        InviteResponse res = new InviteResponse();

        User user = userRepository.findOne(ShiroUtils.getUserId());

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(id);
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
            for (OrgConfig configs:orgConfigs) {
                if (configs.getLevel().intValue() == 1) {
                    res.setDepartment(configs.getName());
                }
            }
        }

        res.setCode(Constants.SC_OK);
        return res;
    }


    @ApiOperation("通过邀请链接加入团队")
    @Transactional
    @RequestMapping(value = "/api/anon/invite/code/join", method = RequestMethod.POST)
    public StateResponse resetInvite(@Valid @RequestBody JoinDepRequest dto) {
        StateResponse res = new StateResponse();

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
        if (byDepAndUsers != null && byDepAndUsers.size() > 0) {
            res.setDepId(department.getId());
            res.setState(2);
            // 只保留第一条成员记录，删除重复的
            for (int i = byDepAndUsers.size()-1;i > 0; i--) {
                depUsersRepository.delete(byDepAndUsers.get(i));
            }
        } else {
            DepUsers depUsers = new DepUsers();
            depUsers.setUser(user);
            depUsers.setDepartment(department);
            depUsers.setType(3);
            depUsers.setCreatedAt(new Date());
            depUsers.setState(1);
            depUsersRepository.save(depUsers);
            AccountUserRegister userRegister = accountUserRegisterRepository.findByUser(user);
            if (userRegister != null && userRegister.getType() != null && userRegister.getType().intValue() == 2){
                userRegister.setInviter(accountInvite.getUser());
                userRegister.setDep(department);
            }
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
                departmentModel.setGuid(dep.getGuid().substring(0, 12));
                
                DepUsers depUsersAdmin = depUsersRepository.findTopByDepartmentAndType(dep, 1);
                if (depUsersAdmin != null) {
                    User depAdmin = depUsersAdmin.getUser();
                    departmentModel.setUserId(depAdmin.getId());
                    departmentModel.setUsername(depAdmin.getUsername());
                    departmentModel.setName(depAdmin.getName() == null ? depAdmin.getUsername() : depAdmin.getName());
                }
                Integer consumersNum = depUsersRepository.countByDepartmentAndUserStatusAndUserStateAndUserDeleted(dep, 1, 1, 0);
                departmentModel.setMemberNum(consumersNum);
                departmentModel.setCreatedAt(dep.getCreatedAt());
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
        Integer count = orgConfigDepartmentRepository.countByOrgConfigLevelAndDeleted(1, 0);
        res.setSize(Long.valueOf(count));
        res.setList(departmentModels);
        res.setCode(Constants.SC_OK);
        return res;
    }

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

}
