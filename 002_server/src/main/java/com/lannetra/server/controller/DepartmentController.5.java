package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.DepPermissionRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.BaseEntity;
import com.lannetra.server.entity.DepPermission;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.AllotDepPermissionRequest;
import com.lannetra.server.model.request.DepBaseRequest;
import com.lannetra.server.model.request.DepResourceInfoRequest;
import com.lannetra.server.model.response.JobModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.PermissionModel;
import com.lannetra.server.model.response.ResourceModel;
import com.lannetra.server.model.response.ResultResponse;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import net.sf.json.JSONObject;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "团队相关")
@RestController
public class DepartmentController {

    final UserRepository userRepository;
    final DepUsersRepository depUsersRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final MaterialsRepository materialsRepository;
    final PermissionRepository permissionRepository;
    final DepPermissionRepository depPermissionRepository;
    final MessageUtil messageUtil;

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
        if (depOwner != null) {
            return res;
        }
        Specification<Resource> spec = new Specification<Resource>() {

            final List<Predicate> predicates = new ArrayList<>(4);

            @Override
            public Predicate toPredicate(Root<Resource> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                predicates.add(cb.equal(root.get("department").get("id"), depId));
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
                if (resource.getPackageType() != null && resource.getPackageType() == 0) {
                    Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
                    if (null != latestCostTime) {
                        model.setLastAt(latestCostTime);
                    }
                }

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
        if (depOwner != null) {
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
                model.setImage(current.getImage().substring(current.getImage().lastIndexOf("/") + 1));
                model.setCreateTime(job.getCreatedAt());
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

        List<Long> permissionSelects = dto.getPermissionSelects();
        List<Permission> depPermissions = new ArrayList<>();
        for (int i = 0; i < permissionSelects.size(); i++) {
            Long permissionId = permissionSelects.get(i);
            Permission permission = permissionRepository.findOne(permissionId);
            if (permission != null) {
                depPermissions.add(permission);
            }
        }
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
        List<Permission> memberPerissions = permissionRepository.findByPermissionLike("%member:%");
        for (Permission p : memberPerissions) {
            DepPermission depPermission = depPermissionRepository.findByDepartmentAndPermission(department, p);
            if (depPermission != null) {
                depPermissionRepository.delete(depPermission);
            }
        }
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

}
