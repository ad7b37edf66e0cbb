package com.lannetra.server.controller;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.OrgConfigDepPackageRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrgConfigRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepPackage;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.CreateDepRequest;
import com.lannetra.server.model.request.MemberChangeRequest;
import com.lannetra.server.model.request.RoleSelectRequest;
import com.lannetra.server.model.request.SearchDepRequest;
import com.lannetra.server.model.response.DepMemberModel;
import com.lannetra.server.model.response.DepUserQuotasModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.AccountService;
import com.lannetra.server.service.NoticeUserService;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import javax.validation.Valid;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "团队相关")
public class DepartmentController {

    final UserRepository userRepository;
    final DepUsersRepository depUsersRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final OrgConfigRepository orgConfigRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final ServiceRepository serviceRepository;
    final PermissionRepository permissionRepository;
    final OrgConfigDepPackageRepository orgConfigDepPackageRepository;
    final NoticeUserService noticeUserService;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final DomainRepository domainRepository;
    final DepQuotasRepository depQuotasRepository;
    final DepUserQuotasRepository depUserQuotasRepository;
    final OrganizationQuotasRepository quotasRepository;
    final AccountService accountService;
    final MessageUtil messageUtil;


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
        depUsersRepository.save(depUsers);

        //向团队分配套餐
        List<PricePackage> depPackages = new ArrayList<>();
        List<PricePackage> allResources = organization.getResourcePricePackage();
        List<PricePackage> allK8sJobs = organization.getJobPricePackage();
        List<PricePackage> allServices = organization.getModelPricePackage();
        List<PricePackage> allAnnotations = organization.getAnnotationPackage();
        depPackages.addAll(allResources);
        depPackages.addAll(allK8sJobs);
        depPackages.addAll(allServices);
        depPackages.addAll(allAnnotations);
        List<Domain> domainList = domainRepository.findByDeletedAndStatus(0,1);
        if(domainList !=null && domainList.size()>0) {
            for(Domain d:domainList){
                for(PricePackage pricePackage : depPackages){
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

        for(Permission p : defaultPermissions){
            String pp = p.getPermission().replace("member:","");
            if(pp.contains(":")){
                pp = pp.substring(0,pp.indexOf(":"));
            }
            if (p.getType().intValue() != -1 && orgPermissionCodes.contains(pp)){
                permissionsSelect.add(p);
            }
        }

        department.setPermissions(permissionsSelect);
        res.setCode(Constants.SC_OK);
        return res;
    }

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
                if(member.getDeleted()==null || member.getDeleted()==1){
                    continue;
                }
                if(dto.getSearch()!=null && !dto.getSearch().isEmpty()) {
                    if (!member.getUsername().contains(dto.getSearch())){
                        if(member.getName()!=null && !member.getName().contains(dto.getSearch())) continue;
                    }
                }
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
                if(member.getState()==-1) continue;
                depMemberModel.setState(du.getState());
                depMemberModel.setLevel(du.getType());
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
            res.setSize((long) depMembers.size());
        }
        responseDtos.sort((first, second) -> second.getCreatedAt().compareTo(first.getCreatedAt()));
        res.setList(responseDtos);
        res.setCode(Constants.SC_OK);
        return res;
    }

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
            if (!userId.equals(role.getId())) {
                if(!isDepPermission("consumer:remove",depId)){
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
            DepUsers depUsers =depUsersRepository.findByUserAndDepartment(role,dep);
            if(depUsers!=null)
                depUsersRepository.delete(depUsers);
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
                    if(role.getDeleted()==1) continue;
                    if(role.getState()!=1) continue;
                    noticeUserService.sendMemberEmail(1,role,dep,user);
                }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @ApiOperation(value = "变更团队成员角色")
    @Transactional
    @RequestMapping(value = "/api/dep/members/change", method = RequestMethod.PUT)
    public ResultResponse membersChange(@Valid @RequestBody MemberChangeRequest dto) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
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
        if(type == 3 && depUsers.getType()==2) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep,ShiroUtils.getDomain());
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
        depUsers.setType(type);

        res.setCode(Constants.SC_OK);
        return res;
    }

}
