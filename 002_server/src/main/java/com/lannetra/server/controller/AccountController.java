/*
 * REST endpoints for deleting a department with everything under it, enabling or disabling members
 * within a department, reading and marking per-user notice pushes, and choosing departments to
 * share a storage with. Every request handler first resolves the caller through
 * ShiroUtils.getUserId() and returns an SC_MSG response with an unauthenticated message when it is
 * null. Work is done on loaded entities inside @Transactional methods, mostly by calling setters
 * rather than save, so the changes rely on the transaction to persist them when the method
 * returns. Department deletion also reaches outside the database: it removes Kubernetes namespaces
 * and Harbor projects in the domain of the current session.
 */
package com.lannetra.server.controller;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.HarborProjectDeptRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.HarborProjectDept;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.model.request.AccountsRequest;
import com.lannetra.server.model.request.StateRoleRequest;
import com.lannetra.server.model.response.AccountNoticePushModel;
import com.lannetra.server.model.response.DepShareModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.NoticeStateResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.NoticeUserService;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.AllArgsConstructor;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 账号相关操作
 */
@Api(tags = "账号系统")
@RestController
@AllArgsConstructor
public class AccountController {

    final UserRepository userRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final AccountNoticePushRepository accountNoticePushRepository;
    final HarborProjectRepository harborProjectRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final ServiceRepository serviceRepository;
    final StorageDeptRepository storageDeptRepository;
    final StorageRepository storageRepository;
    final MaterialsRepository materialsRepository;
    final DepUsersRepository depUsersRepository;
    final HarborProjectDeptRepository harborProjectDeptRepository;
    final NoticeUserService noticeUserService;
    final AnnotationRepository annotationRepository;
    final JobVersionRepository jobVersionRepository;
    final MessageUtil messageUtil;

    private static final Logger logger = LoggerFactory.getLogger(AccountController.class);

    @ApiOperation("部门-删除部门")
    @Transactional
    @RequestMapping(value = "/api/account/group/delete/{id}", method = RequestMethod.DELETE)
    public ResultResponse deleteGroup(@ApiParam("groupId") @PathVariable("id") Long id, HttpServletRequest request) throws ApiException {
        // The code starts as SC_ERROR, so an early return that sets no other code, such as the
        // missing-user case below, reaches the client as an error rather than as a message.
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

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(id);
        // A department counts as gone when it is absent or already soft-deleted with deleted == 1,
        // so deleting it a second time returns a message instead of running the cascade again.
        if (dep == null || dep.getDeleted()==1) {
            res.setMessage(messageUtil.getMessage("msg.account.group.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Permission on the info:group key is checked only after existence is confirmed, so an
        // unknown id answers with "not exist" rather than "unauthorized".
        if (!DepartmentController.isDepPermission("info:group", id)) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // The Kubernetes factory and its CoreV1Api come from the domain of the current session, so
        // every namespace removed below is looked up in that domain.
        Long domainId = ShiroUtils.getDomain();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        CoreV1Api coreV1Api = k8sFactory.coreV1Api;

        // One timestamp is shared by every Materials record closed in this request, so all of them
        // end at the same instant.
        Date now = new Date();
        // Material types closed for job versions; resources use type 0, storages type 2 and
        // services type 3 in the steps below.
        Integer[] mTypes = {1,8,9};

        //部门下的工程
        List<Resource> resources = resourceRepository.findByDepartmentIdAndDeletedAndDomainId(id, 0, domainId);
        // Only resources of this department in the current domain with deleted == 0 are cascaded;
        // a null list skips the step.
        if (null != resources) {
            for (Resource resource : resources) {
                // materialsRepository
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                // An open material record is one whose lastedAt is null, so stamping lastedAt and
                // clearing operation closes it and keeps it out of later lookups of open records.
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(now);
                        material.setOperation(null);
                    }
                }

                //部门下的存储 -> 工程下的存储
                List<ResourceStorage> storages = resource.getStorages();
                if (null != storages && storages.size() > 0) {
                    for (ResourceStorage rs : storages) {
                        Storage storage = rs.getStorage();
                        // Only attached storages of type 2 have their type-2 materials, keyed by
                        // the storage id, closed and are soft-deleted; storages of other types are
                        // left as they are.
                        if (storage.getType() == 2) {
                            List<Materials> cephMaterials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
                            if (null != cephMaterials) {
                                for (Materials material : cephMaterials) {
                                    material.setLastedAt(now);
                                    material.setOperation(null);
                                }
                            }
                            storage.setDeleted(1);
                        }
                    }
                }

                // A failed namespace removal is logged with its stack trace and does not stop the
                // loop, so the resource row is still marked deleted.
                try {
                    FactoryCollection.k8sFactory(domainId).deleteNamespace(resource.getGuid());
                } catch (Exception e) {
                    logger.error("delete resource [" + resource.getName() + "] " + e.getMessage(), e);
                }
                resource.setDeleted(1);
            }
        }

        //部门下的任务
        List<Job> jobs = jobRepository.findByDepartmentAndDeleted(dep, 0);
        // Jobs are matched by the department entity rather than by its id, and only those with
        // deleted == 0 are cascaded.
        if (null != jobs && !jobs.isEmpty()) {
            for (Job job : jobs) {
                // materialsRepository
                List<JobVersion> versions = jobVersionRepository.getByJobAndDeleted(job, 0);
                // Each non-deleted version of the job has its materials of types 1, 8 and 9
                // closed, its namespace removed and its row soft-deleted, and only after all
                // versions is the job itself marked deleted.
                for (JobVersion version : versions) {
                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(version.getId(), mTypes);
                    if (null != materials) {
                        for (Materials material : materials) {
                            material.setLastedAt(now);
                            material.setOperation(null);
                        }
                    }
                    // A namespace error here is logged without its stack trace, and the version is
                    // still marked deleted.
                    try {
                        k8sFactory.deleteNamespace(version.getGuid());
                    } catch (Exception e) {
                        logger.error("delete job [" + job.getName() + "] " + e.getMessage());
                    }
                    version.setDeleted(1);
                }
                job.setDeleted(1);
            }
        }

        //部门下的应用服务
        List<Service> services = serviceRepository.findByDepartmentAndDeleted(dep, 0);
        // For each service, the open type-3 materials keyed by the service id are closed before
        // its namespace is removed.
        if (null != services && !services.isEmpty()) {
            for (Service service : services) {
                // materialsRepository
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service.getId(), 3);
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(now);
                        material.setOperation(null);
                    }
                }

                // The namespace removed is that of the service's current version; unlike the other
                // loops this call has no try/catch, so an exception from it leaves the method
                // before the service and its current version are marked deleted.
                k8sFactory.deleteNamespace(service.getCurrent().getGuid());
                service.setDeleted(1);
                service.getCurrent().setDeleted(1);
            }
        }

        //部门下的独立存储
        List<Storage> storages = storageRepository.findByDepIdAndDeleted(id, 0);
        if (null != storages) {
            for (Storage storage : storages) {
                String guid = storage.getGuid();
                try {
                    // Standalone storages are removed directly through CoreV1Api with a grace
                    // period of 0 and Foreground propagation, under which Kubernetes deletes the
                    // namespace object only after its dependents; errors are logged and the loop
                    // goes on.
                    coreV1Api.deleteNamespace(guid, null, null, 0, null, "Foreground", null);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
                if(null != materials && !materials.isEmpty()) {
                    for(Materials material : materials) {
                        material.setLastedAt(now);
                    }
                }
                storage.setDeleted(1);
            }
        }

        //部门下的批注
        List<Annotation> annotations = annotationRepository.findByDepartmentAndDeleted(dep, 0);
        if (null != annotations && !annotations.isEmpty()) {
            for (Annotation annotation : annotations) {
                try {
                    // Annotations follow the same pattern: the namespace is removed, any error is
                    // only logged, and the row is soft-deleted.
                    k8sFactory.deleteNamespace(annotation.getGuid());
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                annotation.setDeleted(1);
            }
        }

        //部门下的镜像仓库
        List<HarborProject> harborProjectList = harborProjectRepository.findByDepartmentId(id);
        // Harbor projects are found by department id, and each is emptied and deleted in Harbor
        // before its row is marked deleted.
        if (null != harborProjectList && !harborProjectList.isEmpty()) {
            for (HarborProject harborProject : harborProjectList) {
                Long projectId = harborProject.getProjectId();
                try {
                    Project project = FactoryCollection.harborApi(domainId).projectsProjectIdGet(projectId);
                    // A project that Harbor no longer returns is skipped with continue, which also
                    // skips the HarborProjectDept cleanup at the end of this iteration.
                    if(project == null) continue;

                    // Repositories are listed as page 1 with a page size of 100, and each listed
                    // one is deleted by name before the project delete is requested.
                    List<Repository> repositories = FactoryCollection.harborApi(domainId)
                            .repositoriesGet(projectId.intValue(), null, null, null,1,100);
                    if(repositories!=null && repositories.size()>0){
                        for(Repository repo : repositories){
                            FactoryCollection.harborApi(domainId).repositoriesRepoNameDelete(repo.getName());
                        }
                    }
                    FactoryCollection.harborApi(domainId).projectsProjectIdDelete(projectId);

                    harborProject.setDeleted(1);
                    res.setCode(Constants.SC_OK);
                } catch (com.lannetra.server.harbor.ApiException e) {
                    // A Harbor error whose body contains "contains repositories" ends the request
                    // with a message; because that is a normal return, the soft deletions already
                    // made in this transaction are kept. Any other Harbor error is only logged,
                    // the project row stays undeleted and the cascade continues.
                    logger.error(e.getResponseBody());
                    if (e.getResponseBody().contains("contains repositories")) {
                        res.setMessage(messageUtil.getMessage("msg.harbor.image.remove.error"));
                        res.setCode(Constants.SC_MSG);
                        return res;
                    }
                }
                // The department's Harbor links are queried and deleted inside the loop, so this
                // runs once for each project in the list.
                List<HarborProjectDept> harborProjectDepts = harborProjectDeptRepository.findByDepartmentId(id);
                harborProjectDeptRepository.delete(harborProjectDepts);
            }
        }

        // 发送邮件通知部门成员
        List<User> users = dep.getUsers();
        // Each member who is not deleted and has state 1 gets a mail of kind 0 about this
        // department, naming the caller as the acting user; this happens before the member list is
        // cleared below.
        for (User u : users) {
            if(u.getDeleted() != 1 && u.getState() == 1) {
                noticeUserService.sendMemberEmail(0, u, dep, user);
            }
        }
        // The member collection is set to null before the department is soft-deleted, and the
        // response ends as SC_OK even when some cluster calls above only logged errors.
        dep.setUsers(null);
        dep.setDeleted(1);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Enables or disables the listed users within one department by writing dto.getState() onto
     * each DepUsers membership row, not onto the User itself.
     */
    @ApiOperation("主管/成员-启用/禁用")
    @Transactional
    @RequestMapping(value = "/api/account/role/state", method = RequestMethod.POST)
    public ResultResponse stateRole(@Valid @RequestBody StateRoleRequest dto, HttpServletRequest request) {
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
        // The department is loaded without a null check; the permission check below uses the id,
        // while the membership lookups use this entity.
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        boolean depAuth = DepartmentController.isDepPermission("consumer:state", depId);
        if (!depAuth) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        } else {
            List<Long> userIds = dto.getUserIds();

            // Users are handled in request order; if one id is unknown the request returns a
            // message, but states already written for earlier ids remain, since the method returns
            // normally and the transaction commits.
            for (Long id : userIds) {
                User role = userRepository.findOne(id);
                if (role == null) {
                    res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
                // 修改用户的信息
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(role, dep);
                // Each listed user must already have a membership row in this department, because
                // depUsers is used without a null check.
                depUsers.setState(dto.getState());
            }
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Reports state 0 when the caller has at least one unread push and 1 otherwise; a null or
     * empty list keeps the default of 1.
     */
    @ApiOperation("消息-是否已读(0有未读，1全部已读)")
    @Transactional
    @RequestMapping(value = "/api/account/user/notice/state", method = RequestMethod.GET)
    public NoticeStateResponse getUserNoticeState(HttpServletRequest request) {
        NoticeStateResponse res = new NoticeStateResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        int flag = 1;
        // The user is loaded by userId only to read its id, which is the same value.
        List<AccountNoticePush> pushes = accountNoticePushRepository.findByUserIdAndunread(user.getId());
        if (pushes != null && pushes.size() > 0) {
            flag = 0;
        }
        res.setState(flag);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Works like the endpoint above but counts only unread pushes of the given type, so type 2
     * reports 0 only when a type-2 push is unread.
     */
    @ApiOperation("消息(类型)-是否已读(0有未读，1全部已读)")
    @Transactional
    @RequestMapping(value = "/api/account/user/notice/state/{type}", method = RequestMethod.GET)
    public NoticeStateResponse getUserTypeNoticeState(@ApiParam("type") @PathVariable("type") Integer type, HttpServletRequest request) {
        NoticeStateResponse res = new NoticeStateResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        int flag = 1;
        List<AccountNoticePush> pushes = accountNoticePushRepository.findByUserIdAndTypeAndunread(user.getId(), type);
        if (pushes != null && pushes.size() > 0) {
            flag = 0;
        }
        res.setState(flag);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Builds one page of the caller's non-deleted notices of a single type, filtered by text,
     * sorted by id descending and localized from the Accept-Language header.
     */
    @ApiOperation("消息-用户消息通知列表")
    @Transactional
    @RequestMapping(value = "/api/account/user/notices", method = RequestMethod.POST)
    public ListResultResponse<AccountNoticePushModel> getUserNotices(@Valid @RequestBody AccountsRequest dto, HttpServletRequest request) {
        ListResultResponse<AccountNoticePushModel> res = new ListResultResponse<>();

        List<AccountNoticePush> noticePushResDtos = new ArrayList<>();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        Integer type = dto.getType();  //消息类型
        // A missing type falls back to 0, so one call never mixes types.
        if(type==null) type = 0;

        List<AccountNoticePush> noticePushs = accountNoticePushRepository.findByUserIdAndTypeAndDeleted(user.getId(), type, 0);

        // 搜索框
        String search = dto.getSearch();
        if (search != null && !search.isEmpty()) {
            // The filter walks from the end so that removing an element does not shift items still
            // to be visited. It matches against title and content joined into one string, so a hit
            // may span the end of the title and the start of the content, and a null title or
            // content becomes the text "null".
            for (int i = noticePushs.size() - 1; i >= 0; i--) {
                AccountNoticePush notice = noticePushs.get(i);
                String tag = notice.getTitle()+notice.getContent();
                if(!tag.contains(search)){
                    noticePushs.remove(notice);
                }
            }
        }

        //消息排序
        noticePushs.sort((a1, a2) -> (a2.getId()).compareTo(a1.getId()));

        // 分页
        Integer pageNum = dto.getPageNum();  //页码(从1 开始)
        Integer pageSize = dto.getPageSize();  //页大小 (条数)
        // The list was sorted by id descending just above, so page 1 holds the highest ids. A
        // missing or non-positive page number or size falls back to 1 or 10.
        if(null == pageNum || pageNum<=0) pageNum = 1;
        if(null == pageSize || pageSize<=0) pageSize = 10;

        int totalSize = noticePushs.size();
        res.setSize((long) totalSize);
        int pageNums;
        // Total pages is the ceiling of totalSize / pageSize: 23 notices with size 10 give 3
        // pages, 20 give 2 and an empty list gives 0.
        if(totalSize%pageSize == 0) {  ///得出总页数
            pageNums = totalSize/pageSize;
        } else {
            pageNums = (totalSize/pageSize+1);
        }
        res.setPages(pageNums);

        // Copies indices from (pageNum - 1) * pageSize up to the smaller of the page's last index
        // and totalSize - 1. With 23 notices and size 10, page 3 copies 20 to 22, while page 4
        // starts at 30, past the bound 22, so it returns an empty page instead of failing.
        for (int i = (pageNum - 1) * pageSize; i <= (pageNum * pageSize - 1 < totalSize ?  pageNum * pageSize - 1: totalSize-1); i++) {
            noticePushResDtos.add(noticePushs.get(i));
        }

        List<AccountNoticePushModel> list = new ArrayList<>();
        // The language is zh unless Accept-Language starts with en, such as en-US; any other
        // language gets the zh text.
        String language = "zh";
        String header= request.getHeader("Accept-Language");
        if(header != null && header.startsWith("en")){
            language = "en";
        }
        for(AccountNoticePush noticePush: noticePushResDtos) {
            AccountNoticePushModel model = new AccountNoticePushModel();
            model.setId(noticePush.getId());

            // Content that parses as JSON is read as a map of language keys and the entry for the
            // chosen language is returned; plain text is passed through unchanged. The title below
            // is handled the same way.
            if(null != noticePush.getContent() && StringUtils.isJson(noticePush.getContent())) {
                JSONObject jsonObject = JSONObject.fromObject(noticePush.getContent());
                model.setContent(jsonObject.get(language).toString());
            }else{
                model.setContent(noticePush.getContent());
            }

            if(null != noticePush.getTitle() && StringUtils.isJson(noticePush.getTitle())){
                JSONObject jsonObject = JSONObject.fromObject(noticePush.getTitle());
                model.setTitle(jsonObject.get(language).toString());
            }else{
                model.setTitle(noticePush.getTitle());
            }

            model.setCreatedAt(noticePush.getCreatedAt());
            model.setCreator(noticePush.getCreator());
            model.setDeleted(noticePush.getDeleted());
            model.setGroupId(noticePush.getDepartment() == null ? null : noticePush.getDepartment().getId());
            // A push without a linked notice gets noticeId 0, while a missing department or
            // organization gives a null id.
            model.setNoticeId(noticePush.getNotice() == null ? 0L : noticePush.getNotice().getId());
            model.setOrgId(noticePush.getOrganization() == null ? null : noticePush.getOrganization().getId());
            model.setUserId(noticePush.getUser().getId());
            model.setState(noticePush.getState());
            model.setType(noticePush.getType());
            list.add(model);
        }

        res.setList(list);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Marks one push as read with state 1. A missing push and one owned by another user get the
     * same unauthorized message, so the two cases look alike to the caller.
     */
    @ApiOperation("消息-通知已读")
    @Transactional
    @RequestMapping(value = "/api/account/notice/push/state/{id}", method = RequestMethod.POST)
    public ResultResponse alterNoticePushState(@ApiParam("noticePushId") @PathVariable("id") Long id) {
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        AccountNoticePush noticePush =  accountNoticePushRepository.findOne(id);
        if (noticePush == null || !userId.equals(noticePush.getUser().getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        noticePush.setState(1);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Marks every non-deleted push of the caller as read, whatever its type. Spring prefers the
     * literal path /state/all over the /state/{id} pattern, so "all" is never treated as an id.
     */
    @ApiOperation("消息-通知全部已读")
    @Transactional
    @RequestMapping(value = "/api/account/notice/push/state/all", method = RequestMethod.POST)
    public ResultResponse alterNoticePushStateAll(HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        List<AccountNoticePush> noticePushs =  accountNoticePushRepository.findByUserIdAndDeleted(userId, 0);
        if(noticePushs!=null) {
            for(AccountNoticePush noticePush : noticePushs) {
                noticePush.setState(1);
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Marks as read only the caller's non-deleted pushes of the given type; pushes of other types
     * keep their state.
     */
    @ApiOperation("消息-通知全部已读(类型)")
    @Transactional
    @RequestMapping(value = "/api/account/notice/push/state/all/{type}", method = RequestMethod.POST)
    public ResultResponse alterNoticePushStateType(@ApiParam("type") @PathVariable("type") Integer type, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        List<AccountNoticePush> noticePushs =  accountNoticePushRepository.findByUserIdAndTypeAndDeleted(userId, type,0);
        if(noticePushs!=null) {
            for(AccountNoticePush noticePush : noticePushs) {
                noticePush.setState(1);
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * Lists the departments the storage can be shared with: those where the head of the storage's
     * department is also a head (type 1), limited to departments the caller belongs to, each with
     * its current share mode.
     */
    @ApiOperation("共享存储-部门选择")
    @Transactional
    @RequestMapping(value = "/api/account/group/all/{id}", method = RequestMethod.GET)
    public ListResultResponse<DepShareModel> getAllGroups(
            @ApiParam("storageId") @PathVariable("id") Long id,
            HttpServletRequest request) {
        ListResultResponse<DepShareModel> res = new ListResultResponse<>();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        List<DepShareModel> groupRespons = new ArrayList<>();

        // The storage must exist and have a department; the head is the top type-1 membership of
        // that department, as chosen by findTopByDepartmentAndType.
        Storage storage = storageRepository.findOne(id);
        Long depId = storage.getDepartment().getId();
        OrgConfigDepartment dep = null;
        if(depId!=null){
            dep = orgConfigDepartmentRepository.findOne(depId);
        }
        // 存储所属部门的主管，及其主管的部门列表
        DepUsers depAdmin = depUsersRepository.findTopByDepartmentAndType(dep, 1);
        User owner = depAdmin.getUser();

        List<DepUsers> depUsers = depUsersRepository.findByUserAndType(owner, 1);
        if(depUsers!=null && depUsers.size()>0) {
            for (DepUsers d : depUsers) {
                OrgConfigDepartment department = d.getDepartment();
                // contains uses User equality to look for the caller in the department's member
                // list; departments without the caller are left out.
                if (!department.getUsers().contains(user)) {
                    continue;
                }
                DepShareModel depShareModel = new DepShareModel();
                depShareModel.setId(department.getId());
                depShareModel.setName(department.getName());

                StorageDept storageDept = storageDeptRepository.findByStorageIdAndDepartment(id, department);
                // rw is -1 when no StorageDept row links this storage to the department; otherwise
                // it carries the stored rw value.
                if(storageDept == null) {
                    depShareModel.setRw(-1);
                } else {
                    depShareModel.setRw(storageDept.getRw());
                }
                groupRespons.add(depShareModel);
            }
        }

        res.setList(groupRespons);
        res.setCode(Constants.SC_OK);

        return res;
    }

    /**
     * Returns the stored level with no defaulting; being static and package-private, it can be
     * called without a controller instance from code in this package.
     */
    static Integer getLevel(User user) {
        return user.getLevel();
    }
}
