/*
 * Serves the administrative REST endpoints under BASE_PATH for customer accounts. It lists users
 * and a user's departments page by page, merges every product a user holds into one list, and
 * reports usage per department. It also changes a user's state, profile, password and priority.
 * Update handlers start their response at code 1, set 0 only after every step succeeds, and
 * rethrow on error so the @Transactional rollback applies. They also leave audit attributes
 * ("result", "menu", "content", "param", "content_details_before/after") on the HttpServletRequest
 * for a logging layer to read. Changes to the User entity are never saved explicitly; they are
 * written when the transaction commits, because the entity is managed.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.HarborUserRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserConfigValueRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.entity.UserConfigValue;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Password;
import com.lannetra.server.model.request.BaseUserRequest;
import com.lannetra.server.model.request.UserPriorityRequest;
import com.lannetra.server.model.request.UserStatusRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.ExtendInfoBaseResponse;
import com.lannetra.server.model.response.ListOrgDurationRespose;
import com.lannetra.server.model.response.ListOrgResourceResponse;
import com.lannetra.server.model.response.ListUserResponse;
import com.lannetra.server.model.response.ListUserTeamResponse;
import com.lannetra.server.model.response.OrgUserDepResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.UserBaseResponse;
import com.lannetra.server.service.BishengService;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import joptsimple.internal.Strings;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.crypto.hash.Sha1Hash;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户管理
 */

@RestController
@Api(description = "业务管理-客户管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class UserController extends BaseController {

    /**
     * Shared log4j logger; LogUtil.exception writes every caught failure in the handlers to it.
     */
    private static final Logger logger =  Logger.getLogger(UserController.class);
    /**
     * Route prefix shared by every endpoint here. Sub-paths such as /team, /resource, /state,
     * /batch/state, /base, /dep/{id}, /duration and /priority are appended to it.
     */
    public static final String BASE_PATH="/v1.1/mgr/user";
    /**
     * Serves User lookups by id, the paged Specification queries, the per-organization manager
     * count and the phone and email uniqueness checks that exclude the current user.
     */
    @Autowired
    private UserRepository userRepository;
    /**
     * Loads the extended profile entries that editUser changes one by one, using the ids sent in
     * the request.
     */
    @Autowired
    private UserConfigValueRepository userConfigValueRepository;
    /**
     * Queries development environments by Specification for listResource.
     */
    @Autowired
    private ResourceRepository resourceRepository;
    /**
     * Queries model services, each described by its current deploy record, for listResource.
     */
    @Autowired
    private ServiceRepository serviceRepository;
    /**
     * Storage volumes: searched by Specification in listResource, and by user, department and
     * domain in listUserDuration.
     */
    @Autowired
    private StorageRepository storageRepository;
    /**
     * Runs the paged department query behind listTeam, filtered by membership of one user.
     */
    @Autowired
    private OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    /**
     * Sums recorded running seconds by resource type, user, department and domain within an
     * epoch-second window, for listUserDuration.
     */
    @Autowired
    private ReferDurationRepository referDurationRepository;
    /**
     * Queries training job versions by Specification; each matching version becomes one row in
     * listResource.
     */
    @Autowired
    private JobVersionRepository jobVersionRepository;
    /**
     * Holds the SYSTEM_LICENSE entry. The first field of the decoded license decides whether
     * listResource may include training, service and annotation rows.
     */
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    /**
     * Turns message keys into display text for status labels and error messages, so every label
     * follows the configured locale.
     */
    @Autowired
    private MessageUtil messageUtil;
    /**
     * Asks the cluster for the bytes in use on a storage volume. The answer arrives as text and is
     * parsed with Long.valueOf.
     */
    @Autowired
    private StorageServiceFactory storageServiceFactory;
    /**
     * Finds the guids of a user's experiments in given departments and a domain; listUserDuration
     * uses them as namespaces for trial time.
     */
    @Autowired
    private  ExperimentRepository experimentRepository;
    /**
     * Sums trial running seconds over a set of namespaces within an epoch-second window.
     */
    @Autowired
    private ReferTrialDurationRepository referTrialDurationRepository;
    /**
     * Lists the non-deleted domains, so that a password change can be sent to the registry of each
     * one.
     */
    @Autowired
    private DomainRepository domainRepository;
    /**
     * Keeps a registry username and encrypted password per user and domain. editUser reads and
     * updates these records when the password changes.
     */
    @Autowired
    private HarborUserRepository harborUserRepository;

    /**
     * Queries annotation projects by Specification for listResource.
     */
    @Autowired
    private AnnotationRepository annotationRepository;

    /**
     * Receives the new plain password after the registry updates in editUser.
     */
    @Autowired
    private BishengService bishengService;

    /**
     * 用户信息列表
     * @param search
     * @param state
     * @param dateType
     * @param createdAt
     * @param updatedAt
     * @return
     */
    @RequiresPermissions(value={"user:selectuser"})
    @RequestMapping(value = BASE_PATH,method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "客户管理列表",notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项 客户名/手机号", required = false, dataType = "String"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，2表示开发环境优先级升序，3表示开发环境优先级降序，4表示模型训练优先级升序，5表示模型训练优先级降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "state", value = "禁用 ：-1 ； 启用 ：1；0：初始状态", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "isdelete", value = "0表示未删除,1已删除", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListUserResponse> listUser(@RequestParam(required = false) String search,
                                               @RequestParam(required = false) Integer state,
                                               @RequestParam(required = false) Integer dateType,
                                               @RequestParam(required = false,defaultValue = "0") Integer isdelete,
                                               @RequestParam(required = false) String createdAt,
                                               @RequestParam(required = false) String updatedAt,
                                               @RequestParam(required = true,defaultValue = "1") Integer currentPage,
                                               @RequestParam(required = false,defaultValue = "10")Integer pagesize,
                                               HttpServletRequest request){
        // The response is filled in place. If anything throws, the catch sets code 1 and an error
        // message, and any rows already added stay in the list.
        ResultListResponse<ListUserResponse> res = new ResultListResponse<>();
        try{
            // dateType picks the order. 0 and 1 sort createdAt ascending and descending, 2 and 3
            // sort resourcePriority, 4 and 5 sort jobPriority. Null or any other value keeps the
            // newest-first order set here.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            if((null!=dateType)&&(0==dateType)){
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            }else if((null!=dateType)&&(1==dateType)){
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }else if((null!=dateType)&&(2==dateType)){
                sort = Sort.by(Sort.Direction.ASC, "resourcePriority");
            }else if((null!=dateType)&&(3==dateType)){
                sort = Sort.by(Sort.Direction.DESC, "resourcePriority");
            }else if((null!=dateType)&&(4==dateType)){
                sort = Sort.by(Sort.Direction.ASC, "jobPriority");
            }else if((null!=dateType)&&(5==dateType)){
                sort = Sort.by(Sort.Direction.DESC, "jobPriority");
            }
            // Callers count pages from 1 but PageRequest counts from 0. Values below 1 are
            // clamped, so 0 and -3 both become the first page. pagesize is passed on unchecked.
            if(currentPage<1){
                currentPage = 1;
            }
            Pageable pageable =  PageRequest.of(currentPage-1, pagesize, sort);

            // The Specification puts its combined predicate on the query itself and returns null.
            // Spring Data only adds a where clause when the return is not null, so the clause set
            // here stays in force.
            Specification<User> spec =  new Specification<User>() {
                @Override
                public Predicate toPredicate(Root<User> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Joining with "" turns a null Integer into text, so StringUtils.isEmpty can
                    // be called without an unboxing error. The state equality is added whenever
                    // that text is not empty.
                    if(!StringUtils.isEmpty(""+state)){
                        lstPredicates.add(cb.equal(root.get("state"), state));
                    }
                    // Any non-zero isdelete lists only deleted users, and 0 (the default) lists
                    // only live ones. A single page never mixes the two.
                    if(!StringUtils.isEmpty(""+isdelete)&&(0!=isdelete)){
                        lstPredicates.add(cb.equal(root.get("deleted"), 1));
                    }else{
                        lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    }

                    // The trimmed search text is matched as a substring of username, email, phone,
                    // or the organization's name or guid. For example "138" finds any user whose
                    // phone contains 138.
                    if(!StringUtils.isEmpty(search)){
                        lstPredicates.add(cb.or(
                                cb.like(root.get("username"), "%" + search.trim() + "%"),
                                cb.like(root.get("email"), "%" + search.trim() + "%"),
                                cb.like(root.get("phone"), "%" + search.trim() + "%"),
                                cb.like(root.get("organization").get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("organization").get("guid"), "%" + search.trim() + "%")
                        ));
                    }
                    // A date filter applies only when both ends are given. It runs from the start
                    // of the createdAt day to the end of the updatedAt day, so two equal values
                    // cover that whole day. Text that fails to parse drops only this filter.
                    SimpleDateFormat d =  new SimpleDateFormat("yyyy-MM-dd");
                    if(!StringUtils.isEmpty(createdAt)&&!StringUtils.isEmpty(updatedAt)){
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // The page holds the filtered users in the chosen order. Each one is turned into a
            // response row below, in page order.
            Page<User> userList = userRepository.findAll(spec,pageable);
            Iterator<User> iterator = userList.iterator();
            while(iterator.hasNext()){
                User user = iterator.next();

                // Counts the live level-1 users in the same organization. If the user has no
                // organization or the query fails, the count stays 0 and the row is still built.
                Integer managercount = 0;
                try{
                    managercount = userRepository.countByOrganizationAndLevelAndDeleted(user.getOrganization(),1,0);
                }catch (Exception e){

                }
                // Clamps state into -1..1: null becomes -1, anything below -1 becomes -1, anything
                // above 1 becomes 1. The setters change the managed entity, so the clamped value
                // becomes one of the transaction's pending changes.
                user.setState(StringUtils.isEmpty(""+user.getState())?-1:user.getState());
                if( user.getState()<-1 ){
                    user.setState(-1);
                }else if(user.getState() >1){
                    user.setState(1);
                }
                // deleted is folded to 0 or 1: null or any value up to 0 becomes 0, and any
                // positive value becomes 1.
                user.setDeleted(StringUtils.isEmpty(""+user.getDeleted())?0:user.getDeleted());
                if(user.getDeleted()<=0){
                    user.setDeleted(0);
                }else{
                    user.setDeleted(1);
                }

                ListUserResponse userRes = new ListUserResponse();
                userRes.setId(user.getId());
                userRes.setCreatedAt(user.getCreatedAt());


                // The label follows the clamped state, so every row gets one of the three texts:
                // disabled, waiting for audit, or enabled.
                userRes.setStatus(user.getState());
                if(-1 == user.getState()){
                    userRes.setStatusValue(messageUtil.getMessage("msg.user.disable"));
                }else if(0 == user.getState()){
                    userRes.setStatusValue(messageUtil.getMessage("msg.user.wait.for.audit"));
                }else if(1 == user.getState()){
                    userRes.setStatusValue(messageUtil.getMessage("msg.user.enable"));
                }

                // Organization fields are filled on a best-effort basis. A user with no
                // organization throws here, the three fields stay unset, and the row is kept.
                try{
                    userRes.setOrg_guid(user.getOrganization().getGuid());
                    userRes.setOrg_id(user.getOrganization().getId());
                    userRes.setOrg_name(user.getOrganization().getName());
                }catch (Exception e){

                }

                userRes.setManagerCount(managercount);
                userRes.setLevel(user.getLevel());
                // An empty email, username or phone is shown as "--" instead of an empty value.
                userRes.setEmail(StringUtils.isEmpty(user.getEmail())?"--":user.getEmail());
                userRes.setUsername(StringUtils.isEmpty(user.getUsername())?"--":user.getUsername());
                userRes.setGuid(user.getGuid());
                userRes.setPhone(StringUtils.isEmpty(user.getPhone())?"--":user.getPhone());
                userRes.setResourcePriority(user.getResourcePriority());
                userRes.setJobPriority(user.getJobPriority());

                res.getList().add(userRes);
            }

            // This second query counts every live user and ignores the search, state, isdelete and
            // date filters. totalElements therefore holds the overall count, while total below
            // holds the filtered count from the page.
            Specification<User> spec_count =  new Specification<User>() {
                @Override
                public Predicate toPredicate(Root<User> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            Long count = userRepository.count(spec_count);
            res.setTotalElements(count);
            // page echoes the clamped page number. size holds the number of pages, not the page
            // size: 23 matches with pagesize 10 give 3.
            res.setPage(currentPage);
            res.setSize((long)userList.getTotalPages());
            res.setTotal(userList.getTotalElements());
            res.setCode(0);
        }catch (Exception e){
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.user.getlist.error"));
        }
        return res;
    }


    @RequiresPermissions(value={"user:selectuser"})
    @RequestMapping(value = BASE_PATH+"/team",method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "所在部门列表",notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "userId", value = "用户id", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "search", value = "搜索项 客户名/手机号", required = false, dataType = "String"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "isdelete", value = "0表示未删除,1已删除", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListUserTeamResponse> listTeam(@RequestParam(required = false) Integer userId,
                                                      @RequestParam(required = false) String search,
                                                      @RequestParam(required = false) Integer dateType,
                                                      @RequestParam(required = false,defaultValue = "0") Integer isdelete,
                                                      @RequestParam(required = false) String createdAt,
                                                      @RequestParam(required = false) String updatedAt,
                                                      @RequestParam(required = true,defaultValue = "1") Integer currentPage,
                                                      @RequestParam(required = false,defaultValue = "10")Integer pagesize,
                                                      HttpServletRequest request){
        // Lists the departments that userId belongs to, page by page. Each row carries the
        // organization, the member count, and that user's role and join time in the department.
        ResultListResponse<ListUserTeamResponse> res = new ResultListResponse<>();
        try{
            // Only dateType 0 (createdAt ascending) and 1 (descending) are recognised. Any other
            // value keeps newest-first.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            if((null!=dateType)&&(0==dateType)){
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            }else if((null!=dateType)&&(1==dateType)){
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }
            // Clamps the 1-based page number as listUser does, before converting it to the 0-based
            // PageRequest index.
            if(currentPage<1){
                currentPage = 1;
            }
            Pageable pageable =  PageRequest.of(currentPage-1, pagesize, sort);

            // Returns null after setting the where clause itself, like the Specification in
            // listUser, so Spring Data leaves that clause alone.
            Specification<OrgConfigDepartment> spec =  new Specification<OrgConfigDepartment>() {
                @Override
                public Predicate toPredicate(Root<OrgConfigDepartment> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Joins the department to its users, so a department matches only when one of
                    // its users has the requested id.
                    Join<Object, Object> user_join = root.join("users");

                    lstPredicates.add(cb.equal(user_join.get("id"), userId));

                    // isdelete chooses deleted or live departments by the same rule as listUser:
                    // any non-zero value means deleted.
                    if(!StringUtils.isEmpty(""+isdelete)&&(0!=isdelete)){
                        lstPredicates.add(cb.equal(root.get("deleted"), 1));
                    }else{
                        lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    }

                    // The search text is matched as a substring of the department's name, guid or
                    // description.
                    if(!StringUtils.isEmpty(search)){
                        lstPredicates.add(cb.or(
                                cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("description"), "%" + search.trim() + "%")
                        ));
                    }
                    SimpleDateFormat d =  new SimpleDateFormat("yyyy-MM-dd");
                    if(!StringUtils.isEmpty(createdAt)&&!StringUtils.isEmpty(updatedAt)){
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // Paging here is done by the database, unlike listResource, which merges several
            // queries and pages the result in memory.
            Page<OrgConfigDepartment> depList = orgConfigDepartmentRepository.findAll(spec, pageable);
            Iterator<OrgConfigDepartment> iterator = depList.iterator();
            while (iterator.hasNext()){
                OrgConfigDepartment dep = iterator.next();
                ListUserTeamResponse dto  = new ListUserTeamResponse();
                dto.setDescription(dep.getDescription());
                // A department with no guid gets a new 32-character hex id, which is a random UUID
                // with its dashes removed. dep is managed, so the new guid is written when the
                // transaction commits.
                if(StringUtils.isEmpty(dep.getGuid())){
                    dep.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
                }
                dto.setGuid(dep.getGuid());
                dto.setId(dep.getId());
                // memberCount is the size of the department's users collection, counting every
                // member, not only the requested user.
                dto.setMemberCount(dep.getUsers().size());
                dto.setName(dep.getName());
                // Organization fields are read through orgConfig with no guard. A department with
                // no orgConfig or organization throws, and the whole listing ends in the catch.
                dto.setOrgId(dep.getOrgConfig().getOrganization().getId());
                dto.setOrgGuid(dep.getOrgConfig().getOrganization().getGuid());
                dto.setOrgName(dep.getOrgConfig().getOrganization().getName());
                // Scans the membership rows for the requested user. Type 1, 2 or 3 gets a role
                // label; any other type keeps its number without a label. If several rows match,
                // the last one decides level and createAt.
                for (DepUsers depUser : dep.getDepUsers()){
                    if(userId.intValue()==depUser.getUser().getId().intValue()){
                        dto.setLevel(depUser.getType());
                        if(1==dto.getLevel()){
                            dto.setLevelValue(messageUtil.getMessage("msg.user.level.1"));
                        }else if(2==dto.getLevel()){
                            dto.setLevelValue(messageUtil.getMessage("msg.user.level.2"));
                        }else if(3==dto.getLevel()){
                            dto.setLevelValue(messageUtil.getMessage("msg.user.level.3"));
                        }
                        dto.setCreateAt(depUser.getCreatedAt());
                    }
                }

                res.getList().add(dto);
            }

            // size holds the page count and total the matching departments, both taken from the
            // database page.
            res.setPage(currentPage);
            res.setSize((long)depList.getTotalPages());
            res.setTotal(depList.getTotalElements());
            res.setCode(0);
        }catch (Exception e){
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.user.teamlist.error"));
        }
        return res;

    }

    @RequiresPermissions(value={"user:selectuser"})
    @RequestMapping(value = BASE_PATH+"/resource",method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "已使用产品列表",notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "用户id", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "isdelete", value = "0表示未删除,1已删除", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "resourceType", value = "1开发环境,2模型训练,3训练模型,4存储,5分步式开发环境,6分步式模型训练", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "search", value = "搜索项 客户名/手机号", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListOrgResourceResponse> listResource(@RequestParam(required = true) Integer id,
                                                             @RequestParam(required = false,defaultValue = "0") Integer isdelete,
                                                             @RequestParam(required = false) Integer resourceType,
                                                             @RequestParam(required = false) Integer dateType,
                                                             @RequestParam(required = false) String search,
                                                             @RequestParam(required = true,defaultValue = "1") Integer currentPage,
                                                             @RequestParam(required = false,defaultValue = "10")Integer pagesize,
                                                             HttpServletRequest request){
        // Merges a user's environments, training versions, model services, storages and
        // annotations in the current domain into one list. The list is then sorted by creation
        // time and paged in memory.
        ResultListResponse<ListOrgResourceResponse> res = new ResultListResponse<>();

        try {
            // The domain id comes from the "domain" request attribute. A missing or non-numeric
            // value leaves -1, which is then used as the domain id for the cluster call below.
            Integer domain = -1;
            try {
                domain = Integer.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e){

            }
            // Joining with "" keeps a null id from unboxing. An id that reads as empty returns
            // code 3 before any query runs.
            if (StringUtils.isEmpty("" + id)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.org.exist.error"));
                return res;
            }
            // licenseType starts at "1". Only a decoded license whose first field is "0" unlocks
            // the training, model-service and annotation sections.
            String licenseType = "1";
            SystemConfig systemLicense = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
            // A missing or empty license sets code 1 and a message, but execution goes on. The
            // decode below then fails inside its own try, licenseType stays "1", and the later
            // success code replaces this one.
            if(null==systemLicense|| Strings.isNullOrEmpty(systemLicense.getConfigValue())){
                res.setCode(1);
                res.setMessage(messageUtil.getMessage("mgs.system.license.error"));
            }
            // A decode that throws or returns null keeps licenseType at "1", so only environments
            // and storages are listed.
            try {
                String[] info = SerialUtils.decodeLicense(systemLicense.getConfigValue());
                if (info != null) {
                    licenseType = info[0];
                }
            }catch (Exception e){

            }
            // Every section appends to this one list. Sorting and paging happen only after all the
            // sections have run.
            List<ListOrgResourceResponse> dtoList = new ArrayList<>();
            // Each Specification reads the domain attribute again. The outer domain variable is
            // reassigned inside its try block, so it is not effectively final and an anonymous
            // class cannot capture it.
            Specification<Resource> resource_spec =  new Specification<Resource>() {
                @Override
                public Predicate toPredicate(Root<Resource> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Every product query is limited to the user, the current domain and the
                    // deleted flag from isdelete; search adds a substring filter on top.
                    lstPredicates.add(cb.equal(root.get("user").get("id"),id));
                    int domain = -1;
                    try {
                        domain = Integer.valueOf(request.getAttribute("domain").toString());
                    }catch (Exception e){

                    }
                    lstPredicates.add(cb.equal(root.get("domain").get("id"),domain));
                    if(!StringUtils.isEmpty(""+isdelete)&&(0!=isdelete)){
                        lstPredicates.add(cb.equal(root.get("deleted"), 1));
                    }else{
                        lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    }

                    if(!StringUtils.isEmpty(search)){
                        // The join to pack is added only when searching. As an inner join, it then
                        // limits results to rows that have a package, and distinct(true) stops the
                        // join from producing duplicate rows.
                        Join<Object, Object> package_join = root.join("pack");
                        lstPredicates.add(cb.or(
                                cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("creator"), "%" + search.trim() + "%"),
                                cb.like(package_join.get("name"), "%" + search.trim() + "%")
                        ));
                    }
                    query.distinct(true);
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // Training versions are matched through their job's user and domain. A name search
            // uses the job's name, while guid and creator come from the version.
            Specification<JobVersion> job_spec =  new Specification<JobVersion>() {
                @Override
                public Predicate toPredicate(Root<JobVersion> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("job").get("user").get("id"),id));
                    int domain = -1;
                    try {
                        domain = Integer.valueOf(request.getAttribute("domain").toString());
                    }catch (Exception e){

                    }
                    lstPredicates.add(cb.equal(root.get("job").get("domain").get("id"),domain));
                    if(!StringUtils.isEmpty(""+isdelete)&&(0!=isdelete)){
                        lstPredicates.add(cb.equal(root.get("deleted"), 1));
                    }else{
                        lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    }

                    if(!StringUtils.isEmpty(search)){
                        Join<Object, Object> package_join = root.join("pack");
                        lstPredicates.add(cb.or(
                                cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("job").get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("creator"), "%" + search.trim() + "%"),
                                cb.like(package_join.get("name"), "%" + search.trim() + "%")
                        ));
                    }
                    query.distinct(true);
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // Model services are searched through their current deploy record: its guid, and its
            // package joined through current.
            Specification<Service> model_spec =  new Specification<Service>() {
                @Override
                public Predicate toPredicate(Root<Service> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("user").get("id"),id));
                    int domain = -1;
                    try {
                        domain = Integer.valueOf(request.getAttribute("domain").toString());
                    }catch (Exception e){

                    }
                    lstPredicates.add(cb.equal(root.get("domain").get("id"),domain));
                    if(!StringUtils.isEmpty(""+isdelete)&&(0!=isdelete)){
                        lstPredicates.add(cb.equal(root.get("deleted"), 1));
                    }else{
                        lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    }

                    if(!StringUtils.isEmpty(search)){
                        Join<Object, Object> package_join = root.join("current").join("pack");
                        lstPredicates.add(cb.or(
                                cb.like(root.get("current").get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("creator"), "%" + search.trim() + "%"),
                                cb.like(package_join.get("name"), "%" + search.trim() + "%")
                        ));
                    }
                    query.distinct(true);
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // Storage has no package, so search covers only guid, name and creator, and no
            // distinct is set because there is no join.
            Specification<Storage> storage_spec =  new Specification<Storage>() {
                @Override
                public Predicate toPredicate(Root<Storage> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("user").get("id"),id));
                    int domain = -1;
                    try {
                        domain = Integer.valueOf(request.getAttribute("domain").toString());
                    }catch (Exception e){

                    }
                    lstPredicates.add(cb.equal(root.get("domain").get("id"),domain));
                    if(!StringUtils.isEmpty(""+isdelete)&&(0!=isdelete)){
                        lstPredicates.add(cb.equal(root.get("deleted"), 1));
                    }else{
                        lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    }

                    if(!StringUtils.isEmpty(search)){
                        lstPredicates.add(cb.or(
                                cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("creator"), "%" + search.trim() + "%"))
                        );
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // Annotations are filtered the same way as environments: user, domain, deleted flag,
            // and an optional search joined through pack.
            Specification<Annotation> annotation_spec = new Specification<Annotation>() {
                @Override
                public Predicate toPredicate(Root<Annotation> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("user").get("id"), id));
                    int domain = -1;
                    try {
                        domain = Integer.valueOf(request.getAttribute("domain").toString());
                    } catch (Exception e) {

                    }
                    lstPredicates.add(cb.equal(root.get("domain").get("id"), domain));
                    if (!StringUtils.isEmpty("" + isdelete) && (0 != isdelete)) {
                        lstPredicates.add(cb.equal(root.get("deleted"), 1));
                    } else {
                        lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    }

                    if (!StringUtils.isEmpty(search)) {
                        Join<Object, Object> package_join = root.join("pack");
                        lstPredicates.add(cb.or(
                                cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("creator"), "%" + search.trim() + "%"),
                                cb.like(package_join.get("name"), "%" + search.trim() + "%")
                        ));
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // A null resourceType selects every kind, and a number selects only that kind.
            // Environments and storages are listed under any license value.
            if(StringUtils.isEmpty(""+resourceType)||(1==resourceType)){
                List<Resource> resources = resourceRepository.findAll(resource_spec);
                for (Resource resource : resources){
                    ListOrgResourceResponse dto = new ListOrgResourceResponse();

                    // Department and organization names are filled on a best-effort basis. A
                    // missing department or organization link leaves them unset and the row is
                    // still added.
                    try{
                        dto.setTeam(resource.getDepartment().getName());
                        dto.setTeamGuid(resource.getDepartment().getGuid());
                    }catch (Exception e){

                    }
                    try{
                        dto.setOrgGuid(resource.getDepartment().getOrgConfig().getOrganization().getGuid());
                        dto.setOrgName(resource.getDepartment().getOrgConfig().getOrganization().getName());
                    }catch (Exception e){

                    }
                    dto.setCreatedAt(resource.getCreatedAt());
                    dto.setCreator(resource.getCreator());
                    dto.setGuid(resource.getGuid());
                    dto.setId(resource.getId());
                    dto.setName(resource.getName());
                    // Builds the package label from the pack name, an optional GPU item and count,
                    // the CPU cores and the memory, plus a node count when replicas is above 0. A
                    // pack "P" with no GPU, 4 CPUs, 16 GB and 2 replicas gives
                    // "P(CPU:4核,内存:16GB)节点数:2个".
                    String pricepackage = "";
                    pricepackage += resource.getPack().getName()+"(";
                    if(null!=resource.getPack().getGpu()){
                        pricepackage +="GPU:"+resource.getPack().getGpu().getChargeItem()+"*"+resource.getPack().getGpuNum()+"块,";
                    }
                    pricepackage +="CPU:"+resource.getPack().getCpuNum()+"核,内存:"+resource.getPack().getMemoryNum()+"GB)";
                    if(!StringUtils.isEmpty(""+resource.getReplicas())&&resource.getReplicas()>0){
                        pricepackage +="节点数:"+resource.getReplicas()+"个";
                    }
                    dto.setPricepackage(pricepackage);
                    // A slice value above 1 marks a shared package. The slice count is put in
                    // front of a message text.
                    if(resource.getPack().getSlice()>1){
                        dto.setSharePackage(resource.getPack().getSlice()+messageUtil.getMessage("msg.org.share.package.error"));
                    }
                    // Status -6 is reported as -9. The label is chosen from the entity's own
                    // status, where -6 and -9 share the system-error text. A status outside the
                    // listed values keeps its number without a label.
                    dto.setStatus(resource.getStatus());
                    if(dto.getStatus()==-6){
                        dto.setStatus(-9);
                    }
                    if(resource.getStatus()==null){
                        dto.setStatusValue("--");
                    }else if(-1==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.audit.failure"));
                    }else if(0==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.to.audit"));
                    }else if(1==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.audit.success"));
                    }else if(2==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.expand.pending"));
                    }else if(3==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.recovery"));
                    }else if(-3==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.restore.failed"));
                    }else if(-2==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.application.failure"));
                    }else if(4==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.requiring"));
                    }else if(5==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.recovering"));
                    }else if(6==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.exping"));
                    }else if(-9==resource.getStatus()||-6==resource.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
                    }
                    dto.setTypeValue(messageUtil.getMessage("msg.frame.type.resource"));
                    // More than one replica makes the row type 5, otherwise type 1. Annotation
                    // rows further down also use type 5.
                    if(!StringUtils.isEmpty(""+resource.getReplicas())&&1<resource.getReplicas()){
                        dto.setType(5);
                    }else{
                        dto.setType(1);
                    }
                    dtoList.add(dto);
                }
            }
            // Training rows need license "0" and a resourceType of null or 2. Each JobVersion
            // becomes one row, dated by its job's creation but carrying the version's own id, guid
            // and creator.
            if("0".equals(licenseType)&&(StringUtils.isEmpty(""+resourceType)||(2==resourceType))){
                List<JobVersion> version = jobVersionRepository.findAll(job_spec);
                for (JobVersion ver : version){
                    ListOrgResourceResponse dto = new ListOrgResourceResponse();
                    Job job = ver.getJob();
                    try{
                        dto.setTeam(job.getDepartment().getName());
                        dto.setTeamGuid(job.getDepartment().getGuid());
                    }catch (Exception e){

                    }
                    try{
                        dto.setOrgGuid(job.getDepartment().getOrgConfig().getOrganization().getGuid());
                        dto.setOrgName(job.getDepartment().getOrgConfig().getOrganization().getName());
                    }catch (Exception e){

                    }
                    dto.setCreatedAt(job.getCreatedAt());
                    dto.setCreator(ver.getCreator());
                    dto.setGuid(ver.getGuid());
                    dto.setId(ver.getId());
                    dto.setName(job.getName());
                    String pricepackage = "";
                    pricepackage += ver.getPack().getName()+"(";
                    if(null!=ver.getPack().getGpu()){
                        pricepackage +="GPU:"+ver.getPack().getGpu().getChargeItem()+"*"+ver.getPack().getGpuNum()+"块,";
                    }
                    pricepackage +="CPU:"+ver.getPack().getCpuNum()+"核,内存:"+ver.getPack().getMemoryNum()+"GB)";
                    if(!StringUtils.isEmpty(""+ver.getReplicas())&&ver.getReplicas()>0){
                        pricepackage +="节点数:"+ver.getReplicas()+"个";
                    }
                    dto.setPricepackage(pricepackage);
                    dto.setStatus(ver.getStatus());
                    if(ver.getStatus()==null){
                        dto.setStatusValue("--");
                    }else if(-3==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.job.start.fail"));
                    }else if(-2==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.job.apply.fail"));
                    }else if(-1==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianshibai"));
                    }else if(0==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.job.dengdaixunlian"));
                    }else if(1==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianzhong"));
                    }else if(2==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianwancheng"));
                    }else if(3==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.job.tingzhi"));
                    }else if(-9==ver.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
                    }
                    dto.setTypeValue(messageUtil.getMessage("msg.frame.type.job"));
                    // Training with more than one replica is type 6, and single-node training is
                    // type 2.
                    if(!StringUtils.isEmpty(""+ver.getReplicas())&&1<ver.getReplicas()){
                        dto.setType(6);
                    }else{
                        dto.setType(2);
                    }
                    dtoList.add(dto);
                }
            }

            // Model-service rows need license "0" and a resourceType of null or 3. The id is the
            // service's, while date, creator, guid, package and status come from its current
            // deploy record.
            if("0".equals(licenseType)&&(StringUtils.isEmpty(""+resourceType)||(3==resourceType))){
                List<Service> services = serviceRepository.findAll(model_spec);
                for (Service service : services){
                    ListOrgResourceResponse dto = new ListOrgResourceResponse();
                    // current is used without a null check. A service with no current record
                    // throws, and the whole listing ends in the catch.
                    ServiceDeployRecord current = service.getCurrent();
                    try{
                        dto.setTeam(service.getDepartment().getName());
                        dto.setTeamGuid(service.getDepartment().getGuid());
                    }catch (Exception e){

                    }
                    try{
                        dto.setOrgGuid(service.getDepartment().getOrgConfig().getOrganization().getGuid());
                        dto.setOrgName(service.getDepartment().getOrgConfig().getOrganization().getName());
                    }catch (Exception e){

                    }
                    dto.setCreatedAt(current.getCreatedAt());
                    dto.setCreator(current.getCreator());
                    dto.setGuid(current.getGuid());
                    dto.setId(service.getId());
                    dto.setName(service.getName());
                    String pricepackage = "";
                    pricepackage += current.getPack().getName()+"(";
                    if(null!=current.getPack().getGpu()){
                        pricepackage +="GPU:"+current.getPack().getGpu().getChargeItem()+"*"+current.getPack().getGpuNum()+"块,";
                    }
                    pricepackage +="CPU:"+current.getPack().getCpuNum()+"核,内存:"+current.getPack().getMemoryNum()+"GB)";
                    dto.setPricepackage(pricepackage);
                    dto.setStatus(current.getStatus());
                    if(current.getStatus()==null){
                        dto.setStatusValue("--");
                    }else if(-5==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.deploy.fail"));
                    }else if(-4==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.capacity.expansion.fail"));
                    }else if(-3==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.fabu.fail"));
                    }else if(-2==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.stop"));
                    }else if(-1==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.audit.not.pass"));
                    }else if(0==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.auditing"));
                    }else if(1==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.deploying"));
                    }else if(2==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.running"));
                    }else if(3==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.fabu"));
                    }else if(4==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.expansion.audit"));
                    }else if(-9==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
                    }else if(5==current.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.exping"));
                    }
                    dto.setType(3);
                    dto.setTypeValue(messageUtil.getMessage("msg.frame.type.model"));
                    dtoList.add(dto);
                }
            }

            // Storage rows appear under any license. Their capacity text combines the usage the
            // cluster reports with the configured size.
            if(StringUtils.isEmpty(""+resourceType)||(4==resourceType)){
                List<Storage> storages = storageRepository.findAll(storage_spec);
                for (Storage storage : storages){
                    ListOrgResourceResponse dto = new ListOrgResourceResponse();
                    try{
                        dto.setTeam(storage.getDepartment().getName());
                        dto.setTeamGuid(storage.getDepartment().getGuid());
                    }catch (Exception e){

                    }
                    try{
                        dto.setOrgGuid(storage.getDepartment().getOrgConfig().getOrganization().getGuid());
                        dto.setOrgName(storage.getDepartment().getOrgConfig().getOrganization().getName());
                    }catch (Exception e){

                    }
                    try {
                        // Usage comes back as bytes, and the total is the capacity in GB times
                        // 1024³, so 10 GB gives 10737418240. If the cluster call fails or the
                        // answer is not a number, the fallback reports 0 used and the capacity
                        // figure as stored.
                        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.longValue());
                        String volumeUsed = storageServiceFactory.getVolumeUsed(storage,  k8sFactory);
                        logger.info("volumeUsed:"+volumeUsed);
                        dto.setStorageUsed(Long.valueOf(volumeUsed));
                        dto.setStorageTotal(storage.getCapacity().longValue()*1024L*1024L*1024L);
                        dto.setCapacity(messageUtil.getMessage("msg.engine.used")+SizeConverter.BTrim.convert(Long.valueOf(volumeUsed))+"/"+storage.getCapacity()+"GB");
                    }catch (Exception e){
                        dto.setStorageUsed(0L);
                        dto.setStorageTotal(storage.getCapacity().longValue());
                        dto.setCapacity(messageUtil.getMessage("msg.engine.used")+"0GB/"+storage.getCapacity()+"GB");
                    }
                    dto.setCreatedAt(storage.getCreatedAt());
                    dto.setCreator(storage.getCreator());
                    dto.setGuid(storage.getGuid());
                    dto.setId(storage.getId());
                    dto.setName(storage.getName());
                    dto.setStatus(storage.getStatus());
                    // Null shows "--". The statuses -9, -1, 0, 1 and 2 get labels; any other
                    // status keeps its number without one.
                    if(storage.getStatus()==null){
                        dto.setStatusValue("--");
                    }else if(-9==storage.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
                    }
                    else if(-1==storage.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.storage.error"));
                    }else if(0==storage.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.storage.create.error"));
                    }else if(1==storage.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.storage.normal"));
                    }else if(2==storage.getStatus()){
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.stop"));
                    }
                    dto.setType(4);
                    dto.setTypeValue(messageUtil.getMessage("msg.org.storage"));
                    dtoList.add(dto);
                }
            }


            // Annotation rows need license "0" and a resourceType of null or 5. Status 1 and every
            // unlisted status share the running label.
            if("0".equals(licenseType)&&(StringUtils.isEmpty(""+resourceType)||(5==resourceType))){
                List<Annotation> annotations = annotationRepository.findAll(annotation_spec);
                for (Annotation annotation : annotations){
                    ListOrgResourceResponse dto = new ListOrgResourceResponse();

                    try{
                        dto.setTeam(annotation.getDepartment().getName());
                        dto.setTeamGuid(annotation.getDepartment().getGuid());
                    }catch (Exception e){

                    }
                    try{
                        dto.setOrgGuid(annotation.getDepartment().getOrgConfig().getOrganization().getGuid());
                        dto.setOrgName(annotation.getDepartment().getOrgConfig().getOrganization().getName());
                    }catch (Exception e){

                    }
                    dto.setCreatedAt(annotation.getCreatedAt());
                    dto.setCreator(annotation.getCreator());
                    dto.setGuid(annotation.getGuid());
                    dto.setId(annotation.getId());
                    dto.setName(annotation.getName());
                    String pricepackage = "";
                    pricepackage += annotation.getPack().getName()+"(";
                    if(null!=annotation.getPack().getGpu()){
                        pricepackage +="GPU:"+annotation.getPack().getGpu().getChargeItem()+"*"+annotation.getPack().getGpuNum()+"块,";
                    }
                    pricepackage +="CPU:"+annotation.getPack().getCpuNum()+"核,内存:"+annotation.getPack().getMemoryNum()+"GB)";

                    dto.setPricepackage(pricepackage);
                    dto.setStatus(annotation.getStatus());
                    // The switch unboxes the Integer status. The three named cases get their own
                    // labels, and the default falls back to running.
                    switch (annotation.getStatus()){
                        case 0:
                            dto.setStatusValue(messageUtil.getMessage("msg.storage.create.error"));
                            break;
                        case 1:
                            dto.setStatusValue(messageUtil.getMessage("msg.project.running"));
                            break;
                        case -1:
                            dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.create.fail"));
                            break;
                        case -9:
                            dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
                            break;
                        default:
                            dto.setStatusValue(messageUtil.getMessage("msg.project.running"));
                            break;

                    }
                    dto.setType(5);
                    dto.setTypeValue(messageUtil.getMessage("msg.type.annotation"));
                    dtoList.add(dto);
                }
            }

            // dateType 0 sorts oldest first. Anything else, including null, sorts newest first,
            // across all kinds together.
            if(!StringUtils.isEmpty(""+dateType)&&0==dateType){
                dtoList =  dtoList.stream().sorted(Comparator.comparing(ListOrgResourceResponse::getCreatedAt)).collect(Collectors.toList());
            }else{
                dtoList =  dtoList.stream().sorted(Comparator.comparing(ListOrgResourceResponse::getCreatedAt).reversed()).collect(Collectors.toList());
            }

            res.setPage(currentPage);
            // size is the page count, rounded up: 23 rows with pagesize 10 give 23/10 + 1 = 3
            // pages. total is the full merged count.
            res.setSize(Long.valueOf(dtoList.size())/pagesize+(dtoList.size()%pagesize>0?1:0));
            res.setTotal((long)dtoList.size());

            // Page 3 of 10 covers indexes 20 up to 30, and the end is clipped to the list size, so
            // it covers indexes 20 to 23.
            int fromIndex = pagesize*(currentPage-1);
            int toIndex = fromIndex + pagesize;
            if(toIndex >= dtoList.size()){
                toIndex = dtoList.size();
            }
            // A page beyond the last one gives an empty list. With no rows the page count is 0, so
            // page 1 is empty as well.
            if(currentPage > res.getSize()){
                fromIndex = 0;
                toIndex = 0;
            }
            res.setList(dtoList.subList(fromIndex,toIndex));
            res.setCode(0);

        }catch (Exception e){
            // Failures are logged and given a message but not a code, and the response is still
            // returned with whatever it held.
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.org.get.resource.error"));
        }
        return res;
    }



    @RequiresPermissions(value = {"user:edituserstate"}, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/state", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "启用/禁用用户", notes = "")
    public ResultResponse stateUser(@RequestBody UserStatusRequest dto,
                          HttpServletRequest request) throws Exception{
        // Switches one user between enabled and disabled. The state field of the request body is
        // never read here.
        ResultResponse res = new ResultResponse();
        res.setCode(1);

        // The audit result starts as "false" and becomes "true" only at the end. Any early return
        // therefore leaves the operation recorded as failed.
        request.setAttribute("result", "false");
        request.setAttribute("menu", "user:edituserstate");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.user.state");
        try {

            // Joining with "" keeps a null id from unboxing. A missing id returns code 3 before
            // the lookup.
            if (StringUtils.isEmpty("" + dto.getId())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.id.error"));
                return res;
            }

            // A user who is absent, or marked deleted, cannot be switched; both cases return code
            // 3 with the same not-exist message.
            User user = userRepository.findOne(dto.getId());
            if (null == user || 1 == user.getDeleted()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }
            // The audit param joins username and guid with "##".
            request.setAttribute("param",user.getUsername()+"##"+user.getGuid());
            Integer old  = user.getState();
            // A null or -1 state becomes 1 (enabled). Any other value, including 0 (waiting for
            // audit), becomes -1.
            if(StringUtils.isEmpty(""+user.getState())||-1==user.getState()){
                user.setState(1);
            }else{
                user.setState(-1);
            }
            // No save call follows. The new state, updatedAt and updater reach the database
            // because the user is managed within the transaction.
            user.setUpdatedAt(new Date());
            try{
               // The updater comes from the "username" request attribute. An empty name sets null,
               // and a missing attribute leaves the updater unchanged.
               String username = request.getAttribute("username").toString();
                user.setUpdater(StringUtils.isEmpty(username)?null:username);
                user.setUpdatedAt(new Date());
            }catch (Exception e){

            }

            String before = "";
            String after = "";

            // before and after hold message keys in double brackets for the log layer to
            // translate. An old state of 0 matches neither branch, so both stay empty.
            if(null==old||-1==old){
                before ="[[msg.operationloginterceptor.2.0.disable]]";
                after ="[[msg.operationloginterceptor.2.0.enable]]";
            }else if(1==old){
                before ="[[msg.operationloginterceptor.2.0.enable]]";
                after ="[[msg.operationloginterceptor.2.0.disable]]";
            }

            // These audit details are set only after the toggle has been applied to the entity;
            // the result attribute turns "true" right after.
            request.setAttribute("content_details_before",before);
            request.setAttribute("content_details_after",after);
            request.setAttribute("result", "true");
            res.setCode(0);

        }catch (Exception e){
            // The error is rethrown after logging, so rollbackFor undoes the state change and the
            // response built here is not returned.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.user.change.state.error"));
            throw new Exception(messageUtil.getMessage("msg.user.change.state.error"));
        }
        return res;
    }


    @RequiresPermissions(value = {"user:edituserstate"}, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/batch/state", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "批量启用/禁用用户", notes = "")
    public ResultResponse stateUsers(@RequestBody List<UserStatusRequest> dtos,
                          HttpServletRequest request) throws Exception{
        // Sets each listed user's state to the value in its request entry. Ids that are missing or
        // deleted are skipped rather than failing the batch.
        ResultResponse res = new ResultResponse();
        res.setCode(1);

        request.setAttribute("result", "false");
        request.setAttribute("menu", "user:edituserstate");
        List<Map<String, Object>> details_before = new ArrayList<>();
        List<Map<String, Object>> details_after = new ArrayList<>();
        List<Long> error_id = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        try {

            // Guids, names and before/after maps collect only the users actually changed, so
            // skipped ids do not appear in the audit text.
            List<String> list_guid = new ArrayList<>();

            for(UserStatusRequest dto : dtos) {
                Map<String, Object> before = new HashMap<>();
                Map<String, Object> after = new HashMap<>();

                // Each entry is looked up on its own. One bad id does not stop the others from
                // being updated.
                User user = userRepository.findOne(dto.getId());
                if (null == user || 1 == user.getDeleted()) {
                    error_id.add(dto.getId());
                    continue;
                }
                list_guid.add(user.getGuid());
                Integer old = user.getState();
                // Unlike stateUser, the new state is taken from the request as it is, with no
                // toggle and no range check.
                user.setState(dto.getState());
                user.setUpdatedAt(new Date());
                try {
                    String username = request.getAttribute("username").toString();
                    user.setUpdater(StringUtils.isEmpty(username) ? null : username);
                    user.setUpdatedAt(new Date());
                } catch (Exception e) {

                }

                // The audit maps record only -1 and 1. For any other old or new state, that map
                // gets no status key, only the name.
                if (-1 == old) {
                    before.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.disable]]");
                } else if (1 == old) {
                    before.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.enable]]");
                }

                if (-1 == dto.getState()) {
                    after.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.disable]]");
                } else if (1 == dto.getState()) {
                    after.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.enable]]");
                }

                after.put("[[msg.operationloginterceptor.2.0.name]]", user.getUsername());
                before.put("[[msg.operationloginterceptor.2.0.name]]", user.getUsername());
                details_before.add(before);
                details_after.add(after);
                names.add(user.getUsername());
                ids.add(user.getId());
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.user.state");
            // param joins the name list and the guid list with "##", using List.toString. Two
            // users give a value such as "[a, b]##[g1, g2]".
            request.setAttribute("param",names+"##"+list_guid);
            // substring drops the outer brackets of List.toString and leaves the maps joined by ",
            // ". "[{x=1}, {y=2}]" becomes "{x=1}, {y=2}", and an empty batch "[]" becomes "".
            request.setAttribute("content_details_before",details_before.toString().substring(1,details_before.toString().length() - 1));
            request.setAttribute("content_details_after",details_after.toString().substring(1,details_after.toString().length() - 1));

            request.setAttribute("result", "true");
            res.setCode(0);

        }catch (Exception e){
            // The error is rethrown after logging, so every state change in the batch is rolled
            // back together.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.user.change.state.error"));
            throw new Exception(messageUtil.getMessage("msg.user.change.state.error"));
        }
        return res;
    }

    @RequiresPermissions(value={"user:selectuser"})
    @RequestMapping(value = BASE_PATH +"/base/{id}",method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取用户基本信息",notes = "",response = ResultResponse.class)
    public BaseResultListResponse<UserBaseResponse> getBaseUser(@PathVariable("id") Long id,
                                          HttpServletRequest request) throws Exception{
        // Returns one user's profile as a single-element list. Unlike the update handlers, this
        // lookup does not reject a user marked deleted.
        BaseResultListResponse<UserBaseResponse> res = new BaseResultListResponse<>();
        res.setCode(1);

        request.setAttribute("result", "false");
        try {

            // Joining with "" keeps a null path id from unboxing before the lookup.
            if (StringUtils.isEmpty("" + id)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }

            // A null result from findOne returns code 3; otherwise the profile is built from the
            // entity.
            User user = userRepository.findOne(id);
            if (null == user) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }
            // Clamps state into -1..1 as listUser does: null and anything below -1 become -1, and
            // anything above 1 becomes 1.
            user.setState(StringUtils.isEmpty("" + user.getState()) ? -1 : user.getState());
            if (user.getState() > 1) {
                user.setState(1);
            }

            if (user.getState() < -1) {
                user.setState(-1);
            }


            List<UserBaseResponse> list = new ArrayList<>();
            UserBaseResponse ubr = new UserBaseResponse();
            ubr.setId(user.getId());
            ubr.setCreateAt(user.getCreatedAt());

            ubr.setUpdater(user.getUpdater());
            ubr.setUpdated(user.getUpdatedAt());

            ubr.setEmail(user.getEmail());
            ubr.setGuid(user.getGuid());
            ubr.setName(user.getName());
            ubr.setAlias(user.getUsername());//别名暂时保存用户登陆名
            ubr.setPhone(user.getPhone());
            ubr.setState(user.getState());
            // Register type 1, type 2 and any other non-zero type map to three different labels.
            // Type 0 or null maps to the mgr-add label. A user with no register record throws
            // inside this try and gets no source.
            try {
                if (!StringUtils.isEmpty("" + user.getRegister().getType()) && 0 != user.getRegister().getType()) {
                    if (1 == user.getRegister().getType()) {
                        ubr.setRegisterSource(messageUtil.getMessage("msg.user.user.register"));
                    } else if (2 == user.getRegister().getType()) {
                        ubr.setRegisterSource(messageUtil.getMessage("msg.user.invitation.register"));
                    } else {
                        ubr.setRegisterSource(messageUtil.getMessage("msg.user.user.manager.register"));
                    }
                } else {
                    ubr.setRegisterSource(messageUtil.getMessage("msg.user.mgr.add"));
                }
            } catch (Exception e) {

            }
            // Any state other than -1 or 0 reads as enabled; after clamping, that can only be 1.
            if (-1 == user.getState()) {
                ubr.setStateValue(messageUtil.getMessage("msg.user.disable"));
            } else if (0 == user.getState()) {
                ubr.setStateValue(messageUtil.getMessage("msg.user.wait.for.audit"));
            } else {
                ubr.setStateValue(messageUtil.getMessage("msg.user.enable"));
            }
            // Organization fields stay unset when the user has no organization; the error is
            // swallowed so the profile is still returned.
            try {
                ubr.setOrg_guid(user.getOrganization().getGuid());
                ubr.setOrg_id(user.getOrganization().getId());
                ubr.setOrg_name(user.getOrganization().getName());
            } catch (Exception e) {

            }

            // Each extended config entry is sent with its id, so a client can return the same ids
            // to editUser.
            List<ExtendInfoBaseResponse> extendsinfos = new ArrayList<>();
            for (UserConfigValue ucv : user.getUserConfigValue()) {
                ExtendInfoBaseResponse baseRes = new ExtendInfoBaseResponse();
                baseRes.setConfig_remark(ucv.getConfigRemark());
                baseRes.setConfig_value(ucv.getValue());
                baseRes.setId(ucv.getId());
                extendsinfos.add(baseRes);
            }
            // Levels 1 to 3 get fixed role texts. A level of 0 or null then overrides with the
            // ordinary-user text, and any other level leaves the role unset.
            if (Integer.valueOf(1).equals(user.getLevel())) {
                ubr.setRole("管理员");
            } else if (Integer.valueOf(2).equals(user.getLevel())) {
                ubr.setRole("主管");
            } else if (Integer.valueOf(3).equals(user.getLevel())) {
                ubr.setRole("成员");
            }
            if (StringUtils.isEmpty("" + user.getLevel()) || 0 == user.getLevel()) {
                ubr.setRole("普通用户");
            }
            ubr.setExtendsinfo(extendsinfos);
            list.add(ubr);
            res.setList(list);
            res.setCode(0);
            request.setAttribute("result", "true");
        }catch (Exception e){
            // The error is rethrown after logging, so the caller gets the exception rather than
            // this response.
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.org.get.base.error"));
            throw new Exception(messageUtil.getMessage("msg.org.get.base.error"));
        }

        return res;
    }

    @RequiresPermissions(value = {"user:editorguser"}, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/base", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改用户基础信息", notes = "",response = ResultResponse.class)
    public ResultResponse editUser(@RequestBody BaseUserRequest dto,
                          HttpServletRequest request) throws Exception{
        // Updates phone, email, extended config values and optionally the password. It records the
        // user's fields before and after for the operation log.
        ResultResponse res = new ResultResponse();
        res.setCode(1);

        // As in stateUser, the audit result flips to "true" only once every check and update has
        // passed.
        request.setAttribute("result", "false");
        request.setAttribute("menu", "user:editorguser");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.base.user");
        try {

            if (StringUtils.isEmpty("" + dto.getId())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }

            // Deleted or absent users return code 3 before any field is checked or changed.
            User user = userRepository.findOne(dto.getId());
            if (null == user||1==user.getDeleted()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }
            request.setAttribute("param",user.getUsername()+"##"+user.getGuid());
            // Takes a snapshot of the user's fields before the change, with the password replaced
            // by asterisks. Config remarks are added as keys with their current values.
            Map<String, Object> mapOld =  OperatorBaseUtil.changeValueToMap(user);
            mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]","******");


            for(UserConfigValue ucv :user.getUserConfigValue()) {
                mapOld.put(ucv.getConfigRemark(),ucv.getConfigValue());
            }

            // A phone must be 11 digits starting with 1, so 13800001234 passes and 2380000123
            // fails. No other live user may hold the same number.
            if(!StringUtils.isEmpty(dto.getPhone()+"" )){
                if(!StringUtils.match("^1\\d{10}$", dto.getPhone()+"" )){
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.user.phone.error"));
                    return  res;
                }

                // The user's own id is excluded, so resubmitting the current phone is not reported
                // as taken.
                if(userRepository.countByPhoneAndDeletedAndIdNot(dto.getPhone()+"",0,user.getId())>0){
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.user.phone.exist.error"));
                    return  res;
                }
            }



            // An email must pass StringUtils.isEmail and must not be used by another live user.
            // The user's own current address is excluded by id.
            if(!StringUtils.isEmpty(dto.getEmail())){

                if(!StringUtils.isEmail(dto.getEmail())){
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.user.email.error"));
                    return  res;
                }

                if(userRepository.countByEmailAndDeletedAndIdNot(dto.getEmail(),0,user.getId())>0){
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.user.email.exist.error"));
                    return  res;
                }
            }


            // Rebuilds the config list from the request. Each entry is loaded by id and changed,
            // with a null value stored as "". The user's collection is then replaced by exactly
            // these entries.
            List<UserConfigValue> config_list = new ArrayList<>();
            if(null!=dto.getCon_list()){
                for(ExtendInfoBaseResponse ex_dto :dto.getCon_list()){
                    // An id with no stored entry makes findOne return null. The following setter
                    // then throws, and the whole edit is rolled back.
                    UserConfigValue cfg = userConfigValueRepository.findOne(ex_dto.getId());
                    cfg.setValue(null==ex_dto.getConfig_value()?"":ex_dto.getConfig_value());
                    cfg.setConfigRemark(ex_dto.getConfig_remark());
                    cfg.setUpdatedAt(new Date());
                    config_list.add(cfg);
                }
            }

            user.setUserConfigValue(config_list);
            user.setUpdatedAt(new Date());
            try {
                String username = request.getAttribute("username").toString();
                user.setUpdater(StringUtils.isEmpty(username)?null:username);
                user.setUpdatedAt(new Date());
            }catch (Exception e){

            }

            // A non-empty password is stored as a Base64 SHA-1 hash, then sent to the registry of
            // every live domain and finally to bishengService. An empty password skips all of
            // this.
            if (!StringUtils.isEmpty(dto.getPassword())) {
                user.setPassword(new Sha1Hash(dto.getPassword()).toBase64());

                List<Domain> domains = domainRepository.findByDeleted(0);
                for (Domain d : domains) {
                    // Each domain has its own registry client. The local credential record for
                    // this user and domain is read before the remote lookup.
                    ProductsApi harborApi = FactoryCollection.harborApi(d.getId());
                    HarborUser tHarborUser = harborUserRepository.findTopByUserAndDomain(user, d);
                    try {
                        // The registry search may return partial matches, so only the user whose
                        // username matches exactly is used. If none matches, that domain is
                        // skipped.
                        List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(user.getUsername(), null, null, null);
                        com.lannetra.server.harbor.model.User harborUser = null;
                        for (com.lannetra.server.harbor.model.User u : userList) {
                            if (user.getUsername().equals(u.getUsername())) {
                                harborUser = u;
                                break;
                            }
                        }
                        if (null != harborUser) {
                            // With no local credential record yet, one is created holding the new
                            // password encrypted, and saved before the change call.
                            if (tHarborUser == null) {
                                tHarborUser = new HarborUser();
                                tHarborUser.setUser(user);
                                tHarborUser.setDomain(d);
                                tHarborUser.setHarborUsername(user.getUsername());
                                tHarborUser.setHarborPassword(SecurityUtil.encrypt(dto.getPassword()));
                                harborUserRepository.save(tHarborUser);
                            }
                            // Builds the change request: the new plain password plus the old one
                            // taken from the stored credential.
                            Password password = new Password();
                            password.setNewPassword(dto.getPassword());
                            SecurityUtil securityUtil = new SecurityUtil();
                            String harborPassword;
                            // The old password sent is the decrypted stored value. When decryption
                            // yields an empty string, the stored value is sent as it is.
                            if (SecurityUtil.decrypt(tHarborUser.getHarborPassword()).isEmpty()) {
                                harborPassword = tHarborUser.getHarborPassword();
                            } else {
                                securityUtil = new SecurityUtil();
                                harborPassword = securityUtil.decrypt(tHarborUser.getHarborPassword());
                            }
                            password.setOldPassword(harborPassword);
                            // A failed password change is printed and skipped, and that domain
                            // keeps its stored credential and harborPassword unchanged. The other
                            // domains are still tried.
                            try {
                                harborApi.usersUserIdPasswordPut(harborUser.getUserId(), password);
                                // On success, the stored credential gets the new password
                                // encrypted, and the user's harborPassword gets the same SHA-1
                                // hash as the login password.
                                tHarborUser.setHarborPassword(SecurityUtil.encrypt(dto.getPassword()));
                                user.setHarborPassword(new Sha1Hash(dto.getPassword()).toBase64());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (ApiException e) {
                        // An ApiException from the user search is logged with its response body,
                        // and the loop moves on to the next domain.
                        logger.error(e.getResponseBody(), e);
                    }
                }

                // Runs once per password change, after all domains, whatever happened in the
                // registry calls.
                bishengService.updatePassword(user.getUsername(), dto.getPassword());

            }


            // Phone and email are always taken from the request, so a field left out of the
            // request is written as null.
            user.setPhone(dto.getPhone());
            user.setEmail(dto.getEmail());
            // The after snapshot is taken once all changes are applied, with the password masked
            // the same way as before.
            Map<String, Object> mapNew =  OperatorBaseUtil.changeValueToMap(user);
            mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]","******");


            for(UserConfigValue ucv :user.getUserConfigValue()) {
                mapNew.put(ucv.getConfigRemark(),ucv.getConfigValue());
            }


            // The audit strings are Map.toString with the braces removed, so "{a=1, b=2}" becomes
            // "a=1, b=2".
            request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{","").replaceAll("\\}",""));
            request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{","").replaceAll("\\}",""));
            res.setCode(0);
            request.setAttribute("result", "true");
        }catch (Exception e){
            // The error is rethrown after logging, so the profile, config and local credential
            // changes roll back together. Registry calls already made are not undone by this.
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.user.base.error"));
            throw new Exception(messageUtil.getMessage("msg.user.base.error"));
        }
        return res;

    }

    @RequiresPermissions(value={"user:selectorg"})
    @RequestMapping(value = BASE_PATH +"/dep/{id}",method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取用户所有部门",notes = "",response = ResultResponse.class)
    public OrgUserDepResponse getUserDepOrg(@PathVariable("id") Long id,
                                     HttpServletRequest request) throws Exception{
        // Lists the id and name of each non-deleted department of a live user, as plain maps.
        OrgUserDepResponse res = new OrgUserDepResponse();
        res.setCode(1);

        try {

            if (StringUtils.isEmpty("" + id)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.id.error"));
                return res;
            }

            // A missing or deleted user returns code 3 with the not-exist message.
            User user = userRepository.findOne(id);
            if (null == user || 1 == user.getDeleted()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }

            // Each map holds only "name" and "id"; deleted departments are left out.
            List<Map<String,Object>> dep_list = new ArrayList<>();
            for (OrgConfigDepartment dep : user.getDepartments()) {
                if (dep.getDeleted() == 0) {
                    Map<String, Object> dep_map = new HashMap<>();
                    dep_map.put("name", dep.getName());
                    dep_map.put("id", dep.getId());
                    dep_list.add(dep_map);
                }
            }
            res.setDep_list(dep_list);
            res.setCode(0);
        }catch (Exception e){
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.org.get.auth.error"));
            throw new Exception(messageUtil.getMessage("msg.org.get.auth.error"));

        }
        return res;
    }

    @RequiresPermissions(value={"user:selectuser"})
    @RequestMapping(value = BASE_PATH + "/duration",method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "用户详情使用时长列表",notes = "v3.5添加查询超参调优时长" )
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "用户id", required = false, dataType = "Long"),
            @ApiImplicitParam(name = "resourceType", value = "对应资源类型 0：环境；1：任务；2：服务；3：存储", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示从高到底，1表示从低到高，不传表示默认排序),存储排序(2表示实际存储用量从高到底，3表示实际存储用量从低到高，4表示申请存储用量从高到底，5表示申请存储用量从低到高)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "depId", value = "部门id", required = false, dataType = "Long")
    })
    public ListOrgDurationRespose listUserDuration( @RequestParam(required = false) Long id,
                                                    @RequestParam(required = false) Integer resourceType,
                                                    @RequestParam(required = false) Integer dateType,
                                                    @RequestParam(required = false) Long depId,
                                                    @RequestParam(required = false) String createdAt,
                                                    @RequestParam(required = false) String updatedAt,
                                             HttpServletRequest request){
        // For each department of the user, reports either storage totals or accumulated running
        // time within a date window. The rows can be sorted by either measure.
        ListOrgDurationRespose res = new ListOrgDurationRespose();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The domain comes from the request attribute, with -1 as the fallback. d is a new Domain
        // carrying only that id, used as a query parameter.
        Long domain = -1L;
        try {
            domain = Long.valueOf(request.getAttribute("domain").toString());
        }catch (Exception e){

        }
        // d is built only to carry the id into repository queries and is never saved.
        Domain d = new Domain();
        d.setId(domain);
        try {

            if (StringUtils.isEmpty("" + id)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.id.error"));
                return res;
            }

            User user = userRepository.findOne(id);
            if (null == user || 1 == user.getDeleted()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }
            //处理搜索相关
            List<OrgConfigDepartment> dep_list = new ArrayList<>();
            // Without depId, every department of the user is used. With one, only the matching
            // department is kept, which may leave none.
            if (StringUtils.isEmpty("" + depId)) {
                dep_list = user.getDepartments();
            }else {
                if (!StringUtils.isEmpty("" + depId)) {
                    dep_list = new ArrayList<>();
                    for (OrgConfigDepartment dep : user.getDepartments()) {
                        if (dep.getId().longValue() == depId.longValue()) {
                            dep_list.add(dep);
                        }
                    }
                }
            }

            // distinct removes department objects that are equal, so a department listed twice is
            // reported once.
            dep_list = dep_list.stream().distinct().collect(Collectors.toList());

            List<Map<String, Object>> resList = new ArrayList<>();

            // Deleted departments produce no row at all.
            for (OrgConfigDepartment dep : dep_list) {
                if(1==dep.getDeleted()){
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("name", dep.getName());
                map.put("guid", dep.getGuid());
                map.put("id", dep.getId());
                List<Long> reslist = new ArrayList<>();
                Date start = null;
                Date end = null ;
                Date now = new Date();
                // Both dates must be non-null for a custom window. Otherwise the window runs from
                // the start of the day 30 days ago to the end of today. An empty string fails to
                // parse and ends in the catch.
                if (createdAt != null && updatedAt != null) {
                    start = TimeUtil.startOfDay(sdf.parse(createdAt));
                    end = TimeUtil.endOfDay(sdf.parse(updatedAt));
                } else {
                    start = TimeUtil.startOfDay(DateUtils.addDays(now, -30));
                    end = TimeUtil.endOfDay(now);
                }

                //当如果本次查询的是存储 | “resourceType = 3”
                if (!StringUtils.isEmpty("" + resourceType) && resourceType == 3) {
                    // Sums the capacities of live storages in this department and domain, in GB.
                    // Bytes used are added only for volumes the cluster answers for. Two 10 GB
                    // volumes, one answering 2147483648 bytes, give used_bytes 2147483648 and
                    // total "20GB".
                    List<Storage> storage_list = storageRepository.findByUserAndDepartmentAndDomain(user, dep, d);
                    Long used = 0L;
                    Long total = 0L;
                    for (Storage storage : storage_list) {
                        if (storage.getDeleted() == 1) {
                            continue;
                        }
                        try {
                            K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
                            String volumeUsed = storageServiceFactory.getVolumeUsed(storage,  k8sFactory);
                            used += Long.valueOf(volumeUsed);
                            total += storage.getCapacity();
                        } catch (Exception e) {
                            total += storage.getCapacity();
                        }
                    }
                    map.put("used_bytes", used);
                    map.put("total_gb", total);
                    map.put("total", total + "GB");
                    map.put("used", SizeConverter.BTrim.convert(Long.valueOf(used)));
                    resList.add(map);
                    // continue skips the duration keys, so storage rows have no time. Duration
                    // rows, in turn, have no used_bytes or total_gb.
                    continue;
                }
                //如果不是存储资源类型
                Long time = 0L;
                // A null resourceType sums environments, training and services (types 0, 1 and 2).
                // Any other value sums only that type.
                List<Integer> types = new ArrayList<>();
                if(resourceType ==null ){
                    types = Arrays.asList(0,1,2);
                }else {
                    types = Arrays.asList(resourceType);
                }
                //0：开发环境  1：模型训练   2：模型服务  3：存储  4:超参调优
                if(!types.contains(4)){
                    // Skipped when the type list holds 4, so resourceType 4 counts trial time
                    // only.
                    List<Long> depIds = Arrays.asList(dep.getId()) ;
                    // The window bounds are passed in epoch seconds. A null sum, meaning no
                    // records, counts as 0.
                    Long seconds = referDurationRepository.sumByReferTypeInAndUserAndDepInAndDomain(types,user.getId(),depIds,d.getId(),start.getTime()/1000 ,end.getTime()/1000 );
                    time = time + (seconds ==null? 0L :seconds);
                }
                // Trial time is added when resourceType is null or 4, so a null type reports types
                // 0 to 2 plus trials. With no experiment namespaces, nothing is added.
                if(StringUtils.isEmpty(""+ resourceType)  ||  resourceType == 4 ){
                    List<OrgConfigDepartment> deps = Arrays.asList(dep);
                    // The namespaces are the guids of the user's experiments in this one
                    // department and domain.
                    List<String> namespaces = experimentRepository.findGuidByDepartmentsAndDomainAndUser(deps,d,user);
                    if(null != namespaces && !namespaces.isEmpty() ){
                        Long automl = referTrialDurationRepository.sumByNamespaceIn(namespaces,start.getTime()/1000 ,end.getTime()/1000);
                        time = time + (automl ==null ?0L :automl);
                    }
                }

                // time is in seconds, and duration is the same figure formatted by
                // TimeUtil.duration.
                map.put("time", time);
                map.put("duration", TimeUtil.duration(time));
                resList.add(map);
            }

            // dateType 1 and 0 sort time ascending and descending, 3 and 2 sort used_bytes, and 5
            // and 4 sort total_gb. Values are compared as Doubles parsed from text. Other values
            // keep department order.
            if ((!StringUtils.isEmpty("" + dateType)) && (dateType == 1)){
                Collections.sort(resList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        Double name1 = Double.valueOf(o1.get("time").toString());
                        Double name2 = Double.valueOf(o2.get("time").toString());
                        return name1.compareTo(name2);
                    }
                });
            }else if ( (!StringUtils.isEmpty("" + dateType)) && (dateType == 0) ){
                Collections.sort(resList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        Double name1 = Double.valueOf(o1.get("time").toString());
                        Double name2 = Double.valueOf(o2.get("time").toString());
                        return name2.compareTo(name1);
                    }
                });
            }else if ( (!StringUtils.isEmpty("" + dateType)) && (dateType == 3) ){
                Collections.sort(resList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        Double name1 = Double.valueOf(o1.get("used_bytes").toString());
                        Double name2 = Double.valueOf(o2.get("used_bytes").toString());
                        return name1.compareTo(name2);
                    }
                });
            }else if ( (!StringUtils.isEmpty("" + dateType)) && (dateType == 2) ){
                Collections.sort(resList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        Double name1 = Double.valueOf(o1.get("used_bytes").toString());
                        Double name2 = Double.valueOf(o2.get("used_bytes").toString());
                        return name2.compareTo(name1);
                    }
                });
            }else if ( (!StringUtils.isEmpty("" + dateType)) && (dateType == 5) ){
                Collections.sort(resList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        Double name1 = Double.valueOf(o1.get("total_gb").toString());
                        Double name2 = Double.valueOf(o2.get("total_gb").toString());
                        return name1.compareTo(name2);
                    }
                });
            }else if ( (!StringUtils.isEmpty("" + dateType)) && (dateType == 4) ){
                Collections.sort(resList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        Double name1 = Double.valueOf(o1.get("total_gb").toString());
                        Double name2 = Double.valueOf(o2.get("total_gb").toString());
                        return name2.compareTo(name1);
                    }
                });
            }

            res.setRes(resList);
            res.setCode(0);
        } catch (Exception e) {
            // Failures are logged and given a message but not a code.
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.org.list.error"));
        }
        return res;
    }

    @RequiresPermissions(value = {"user:edituserstate"}, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/priority", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "用户优先级", notes = "")
    public ResultResponse priorityUser(@RequestBody UserPriorityRequest dto,
                                       HttpServletRequest request) throws Exception{
        // Sets a user's resource and job priorities, both as separate fields and as JSON text in
        // priority.
        ResultResponse res = new ResultResponse();
        res.setCode(1);

        // The audit attributes start as failure and name the priority operation. Only a full run
        // sets result to "true".
        request.setAttribute("result", "false");
        request.setAttribute("menu", "user:edituserstate");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.user.priority");
        try {

            if (StringUtils.isEmpty("" + dto.getId())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.id.error"));
                return res;
            }

            User user = userRepository.findOne(dto.getId());
            if (null == user || 1 == user.getDeleted()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.user.not.exist.error"));
                return res;
            }
            request.setAttribute("param",user.getUsername()+"##"+user.getGuid());

            // before keeps the previous priority text, which may be null, for the audit entry.
            String before = user.getPriority();
            // Only non-null priorities become JSON keys: resourcePriority 5 with jobPriority null
            // gives {"resource":5}. The separate fields are set as sent, so a null clears that
            // priority.
            JSONObject jsonPriority = new JSONObject();
            if(dto.getResourcePriority()!=null){
                jsonPriority.put("resource",dto.getResourcePriority());
            }
            if(dto.getJobPriority()!=null){
                jsonPriority.put("job",dto.getJobPriority());
            }
            String after = jsonPriority.toString();
            user.setPriority(jsonPriority.toString());
            user.setResourcePriority(dto.getResourcePriority());
            user.setJobPriority(dto.getJobPriority());
            user.setUpdatedAt(new Date());
            // The updater comes from the "username" request attribute. An empty name sets null,
            // and a missing attribute keeps the old one.
            try{
                String username = request.getAttribute("username").toString();
                user.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e){

            }

            // The audit before and after are the old and new JSON texts.
            request.setAttribute("content_details_before",before);
            request.setAttribute("content_details_after",after);
            request.setAttribute("result", "true");
            res.setCode(0);

        }catch (Exception e){
            // The error is rethrown so the priority change rolls back. The message reused here is
            // the state-change error text.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.user.change.state.error"));
            throw new Exception(messageUtil.getMessage("msg.user.change.state.error"));
        }
        return res;
    }

}
